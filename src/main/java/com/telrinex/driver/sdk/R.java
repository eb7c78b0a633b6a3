package com.telrinex.driver.sdk;

public final class R {
    private R() {
    }
}
