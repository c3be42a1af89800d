package standin;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Host stand-in: Robolectric as the device. RtpPlayer keeps its native methods (the codec
 * stand-in library is loaded for real), and the SIP stack, the stand-in server and the host's own
 * code run as plain JVM code on real time.
 */
public final class HostRunner extends RobolectricTestRunner {

    public HostRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotInstrumentClass("com.selsafen.sip.media.RtpPlayer")
                .doNotAcquirePackage("gov.nist")
                .doNotAcquirePackage("org.zoolu")
                .doNotInstrumentPackage("standin")
                .build();
    }
}
