/*
 * Parses and reformats X.500 distinguished names. getMapFromDN turns a comma-separated DN string
 * into a label-to-value map and keeps escaped commas inside values. The two sortX500Name overloads
 * rewrite an X500Name by passing its DER encoding through the JDK's X500Principal, either always
 * or only when the name does not start with C=CN. main prints the CN value of a sample DN.
 */
package cn.com.ixvolio.jcee.common.impl.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.security.auth.x500.X500Principal;

import org.spongycastle.asn1.ASN1OutputStream;
import org.spongycastle.asn1.x500.X500Name;

/**
 *DN解析类，获取DN指定标签下的值
 * 
 *
 */
public class DNStringUtil {
    
    /**
     * 把DN转成Map,以标签为key,值为value
     * @param dn
     * @return  ：key=value
     */
    public static Map<String, String> getMapFromDN(String dn) {
        // Escaped commas are swapped for a placeholder so the split below does not cut values, and
        // each value gets them back afterwards. Example: "CN=a\,b, O=x" splits into
        // "CN=a__@@##@@__b" and " O=x", giving CN -> "a\,b" and O -> "x".
        dn = dn.replace("\\,", "__@@##@@__");
        String[] segs = dn.split(",");
        Map<String, String> map = new HashMap<String, String>();
        for (String seg : segs) {
            // Each segment must contain "="; if it does not, pair[1] throws
            // ArrayIndexOutOfBoundsException. Only the text between the first and second "=" is
            // kept. A repeated label overwrites the earlier value.
            String[] pair = seg.split("=");
            map.put(pair[0].trim(), pair[1].replace("__@@##@@__", "\\,").trim());
        }
        return map;
    }
    
    
    /**
     * 经X500Principal重新格式化DN串，首项为C=CN时不处理
     * @param x500Name DN
     * @return 重新格式化后的dn串
     */
	public static X500Name sortX500Name(X500Name x500Name) {	
		// Uses the conditional mode, so a name whose first comma-separated part is C=CN, ignoring
		// case, comes back unchanged.
		return sortX500Name(x500Name,false);
	}
	
	 /**
     * 经X500Principal重新格式化DN串
     * @param x500Name
     * @param orderByASCII 为true时总是处理，否则首项为C=CN时不处理
     * @return 重新格式化后的dn串
     */
	@SuppressWarnings("deprecation")
	public static X500Name sortX500Name(X500Name x500Name,boolean orderByASCII) {	
		// Only arr[0] is used, for the C=CN test. It must match apart from case, so "c=cn" matches
		// but a part with extra spaces does not.
		String[] arr = x500Name.toString().split(",");
		ByteArrayOutputStream out = null;
		try {
			if (orderByASCII) {
				// 经X500Principal转换为RFC2253格式
				out = new ByteArrayOutputStream();
				// Writes the name's DER bytes into out so X500Principal can parse them. Its
				// getName() string is then parsed into a new X500Name, whose RDN order and
				// formatting follow X500Principal's output.
				ASN1OutputStream aout = new ASN1OutputStream(out);
				try {
					aout.writeObject(x500Name);
				} catch (IOException e) {
					throw new Exception(e);
				}
				X500Principal x500Principal = new X500Principal(
						out.toByteArray());
				x500Name = new X500Name(x500Principal.getName());
			} else {
				if (!arr[0].equalsIgnoreCase("C=CN")) {
					// 经X500Principal转换为RFC2253格式
					out = new ByteArrayOutputStream();
					ASN1OutputStream aout = new ASN1OutputStream(out);
					try {
						aout.writeObject(x500Name);
					} catch (IOException e) {
						throw new Exception(e);
					}
					X500Principal x500Principal = new X500Principal(
							out.toByteArray());
					x500Name = new X500Name(x500Principal.getName());
				}
			}
		} catch (Exception e) {
			// Failures are printed and swallowed. x500Name is reassigned only after a full
			// conversion, so on failure the caller gets the input name back.
			e.printStackTrace();
		} finally {
			// out is null when no conversion ran, so there is nothing to close.
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return x500Name;
	}

	public static void main(String[] args) throws Exception {		             
		String subjectDN = "ST=山东, C=CN, L=青岛, O=科室, OU=示例医院, CN=李四@110000000000000000@123456@1";
		Map<String,String> map = getMapFromDN(subjectDN);
		System.out.println(map.get("CN"));
	}
}
