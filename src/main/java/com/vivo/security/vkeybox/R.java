package com.vivo.security.vkeybox;

public final class R {

    public static final class raw {
        public static final int keep = 2131361792;
        private raw() {
        }
    }

    private R() {
    }
}
