/*
 * Static access to the two preference singletons; getInstance and getUserPref return the same
 * UserPref.
 */
package cn.valnetia.electronic.signature.account;

public class PrefProvider {

    public static UserPref getInstance() {
        return UserPref.getInstance();
    }

    public static UserPref getUserPref() {
        return UserPref.getInstance();
    }
    public static CertificatePref getCertificatePref(){return CertificatePref.getInstance();}
}
