package com.vivo.aisdk.awareness;

public final class R {

    private R(){}

    public static final class string{

        private string(){}

        public static final int app_name = 2131427372;

        public static final int sdk_name = 2131427454;
    }

}
