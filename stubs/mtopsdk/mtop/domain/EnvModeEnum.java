/*
 * Plain stand-in for the mtop gateway SDK (not served): the gateway environments.
 */
package mtopsdk.mtop.domain;

public enum EnvModeEnum {
    ONLINE, PREPARE, TEST
}
