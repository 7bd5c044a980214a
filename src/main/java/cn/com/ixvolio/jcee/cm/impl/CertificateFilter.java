/*
 * Narrows a list of ICertificate by key usage, by CA flag or by issuer DN. Each static method
 * walks the input and collects matches into a new ArrayList, leaving the input list as it was. The
 * methods share no state, so one method's result can be passed straight into another to combine
 * filters.
 */
package cn.com.ixvolio.jcee.cm.impl;

import java.security.cert.CertificateEncodingException;
import java.util.ArrayList;
import java.util.List;

/**
 * 证书过滤器
 */
public class CertificateFilter {



    /**
     * 根据证书用途过滤证书
     * @param list 待过滤的证书
     * @param keyUsages 需要具备的证书用途
     * @return 具备指定用途的证书
     */
    public static List<ICertificate> filterByKeyUsage(List<ICertificate> list,int[] keyUsages) {
        // Matches keep their input order, and an empty input gives an empty list. Whether every
        // listed usage or any one of them must be present is left to ICertificate.hasKeyUsage.
        List<ICertificate> filtered = new ArrayList<ICertificate>();
        for (ICertificate cert : list) {
            if (cert.hasKeyUsage(keyUsages)) {
                filtered.add(cert);
            }
        }
        return filtered;
    }

    /**
     * 根据CA标识符过滤证书
     * 1表示选择CA证书，其他值表示选择用户证书
     * @return 符合条件的证书
     */
    public static List<ICertificate> filterByCa(List<ICertificate> list,int isCA) {
        List<ICertificate> filtered = new ArrayList<ICertificate>();
        for (ICertificate cert : list) {
            // This compares two booleans. With isCA 1, certificates whose isCA(true) is true are
            // kept; with 0, 2 or -1, those where it is false are kept.
            if (cert.isCA(true) == (isCA==1)) {
                filtered.add(cert);
            }
        }
        return filtered;
    }

    /**
     * 根据颁发者过滤证书
     * @param list 待过滤的证书
     * @param issuerDN 颁发者DN列表
     * @return 颁发者与列表中任一DN相同的证书
     * @throws CertificateEncodingException
     */
    public static List<ICertificate> filterByIssuerDN(List<ICertificate> list,String[] issuerDN) throws CertificateEncodingException {
        List<ICertificate> filtered = new ArrayList<ICertificate>();
        // The outer loop runs over the DNs, so results are grouped in issuerDN order. Matching is
        // exact string equality. A certificate is added once for each DN it matches, so issuerDN
        // {"CN=A","CN=A"} adds each matching certificate twice.
        for (String s : issuerDN) {
            for (ICertificate cert : list) {
                if (cert.getIssuerDN().equals(s)) {
                    filtered.add(cert);
                }
            }
        }
        return filtered;
    }








}
