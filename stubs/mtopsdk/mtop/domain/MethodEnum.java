/*
 * Plain stand-in for the mtop gateway SDK (not served): how a request is sent.
 */
package mtopsdk.mtop.domain;

public enum MethodEnum {
    GET, POST
}
