/*
 * Plain stand-in for the mtop gateway SDK (not served): the environment the gateway calls go to.
 */
package mtopsdk.mtop.global;

import mtopsdk.mtop.domain.EnvModeEnum;

public class SDKConfig {

    private static final SDKConfig INSTANCE = new SDKConfig();

    /**
     * Never read here; the real SDK picks its gateway host by this mode.
     */
    private EnvModeEnum globalEnvMode = EnvModeEnum.ONLINE;

    public static SDKConfig getInstance() {
        return INSTANCE;
    }

    public void setGlobalEnvMode(EnvModeEnum envMode) {
        globalEnvMode = envMode;
    }
}
