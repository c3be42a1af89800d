package com.selsafen.utils;

/**
 * Account details shown in the My account dialog; fetchBalance keeps the balance here.
 */
public final class AccountInfo {
    public static String balance = "";
}
