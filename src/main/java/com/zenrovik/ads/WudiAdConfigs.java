package com.zenrovik.ads;

public class WudiAdConfigs {

    /****************** sdk ***************************/

    /**
     * 是否使用中国大陆渠道
     */
    public static final boolean CHINA_CHANNEL = false;

    /**
     * sdk version code
     */
    public static final int SDK_VERSION_CODE = 5;

    /**
     * sdk version name
     */
    public static final String SDK_VERSION_NAME = "0.0.5";

    /**
     * The ad server's base URL; this machine's stand-in listens here.
     */
    public static final String SERVER_URL = "http://127.0.0.1:18080/";

    /**
     * Constants holder only; the private constructor blocks instantiation.
     */
    private WudiAdConfigs(){
    }

}
