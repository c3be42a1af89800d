/*
 * An Activity subclass that declares no members of its own.
 */
package com.selsafen.ui2;

import android.app.Activity;

public class ListCDR extends Activity  {
}
