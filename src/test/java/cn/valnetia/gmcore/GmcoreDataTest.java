/*
 * Robolectric tests for gmcore's data classes: each Parcelable is written with written() and read
 * back through its CREATOR, while PaddingType and ServerAuthInfo are called directly. The checks
 * cover null versus empty arrays, a missing cipher-blob part, key-pair validity, PKCS5 padding
 * limits and server-list parsing.
 */
package cn.valnetia.gmcore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.valnetia.gmcore.blob.ECCCipherBlob;
import cn.valnetia.gmcore.blob.ECCKeyPairBlob;
import cn.valnetia.gmcore.blob.ECCPublicKeyBlob;
import cn.valnetia.gmcore.comm.ServerAuthInfo;
import cn.valnetia.gmcore.comm.ServerInfo;
import cn.valnetia.gmcore.data.ByteArray;
import cn.valnetia.gmcore.data.PaddingType;

@RunWith(RobolectricTestRunner.class)
public class GmcoreDataTest {
    /**
     * Writes the value into a fresh Parcel and rewinds it to position 0. Without the rewind,
     * createFromParcel would start reading at the end of the written data.
     */
    private static Parcel written(android.os.Parcelable value) {
        Parcel parcel = Parcel.obtain();
        value.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        return parcel;
    }

    @Test
    public void byteArrayKeepsNullApartFromEmpty() {
        ByteArray empty = new ByteArray();
        empty.setByteArray(new byte[0]);
        assertArrayEquals(new byte[0], ((ByteArray) ByteArray.CREATOR.createFromParcel(written(empty))).getByteArray());
        // A ByteArray whose array was never set must read back as null, not as the empty array
        // from the line above.
        assertNull(((ByteArray) ByteArray.CREATOR.createFromParcel(written(new ByteArray()))).getByteArray());
    }

    @Test
    public void cipherBlobRoundTripWithANullPart() {
        ECCCipherBlob blob = new ECCCipherBlob();
        blob.setXCoordinate(new byte[]{1, 2});
        blob.setHASH(new byte[]{3});
        blob.setCipher(new byte[]{4, 5, 6});
        ECCCipherBlob read = (ECCCipherBlob) ECCCipherBlob.CREATOR.createFromParcel(written(blob));
        assertArrayEquals(new byte[]{1, 2}, read.getXCoordinate());
        assertNull(read.getYCoordinate());
        assertArrayEquals(new byte[]{3}, read.getHASH());
        assertArrayEquals(new byte[]{4, 5, 6}, read.getCipher());
    }

    @Test
    public void keyPairNeedsA32BytePrivateKey() {
        ECCPublicKeyBlob publicKey = new ECCPublicKeyBlob();
        publicKey.setXCoordinate(new byte[32]);
        publicKey.setYCoordinate(new byte[32]);
        ECCKeyPairBlob pair = new ECCKeyPairBlob();
        pair.setPublicKey(publicKey);
        pair.setPrivateKey(new byte[32]);
        assertTrue(pair.isValid());
        pair.setPrivateKey(new byte[31]);
        assertFalse(pair.isValid());
    }

    @Test
    public void pkcs5PadsToTheBlockAndRefusesABadPad() {
        // A 16-byte input already fills a block, so padding adds a whole extra block: 32 bytes,
        // each pad byte holding 16. A 5-byte input gets 11 pad bytes to reach 16, and unpad strips
        // them off again.
        byte[] padded = PaddingType.PKCS5Pad(new byte[16]);
        assertEquals(32, padded.length);
        assertEquals(16, padded[31]);
        assertArrayEquals(new byte[5], PaddingType.PKCS5Unpad(PaddingType.PKCS5Pad(new byte[5])));
        byte[] bad = new byte[16];
        // A final byte of 17 is larger than the 16-byte block, so unpad must return null. A
        // 15-byte input is not a block multiple and must also give null.
        bad[15] = 17;
        assertNull(PaddingType.PKCS5Unpad(bad));
        assertNull(PaddingType.PKCS5Unpad(new byte[15]));
    }

    @Test
    public void serverListSkipsMalformedEntries() {
        ServerAuthInfo info = new ServerAuthInfo();
        // Of the four entries, "nocolon" has no port separator and "host:x" has no numeric port,
        // so only two are kept. Joining them back leaves a comma after each entry, including the
        // last.
        info.setServerListString("127.0.0.1:8080,nocolon,host:x,localhost:9");
        assertEquals(2, info.getServerList().size());
        assertEquals("localhost", ((ServerInfo) info.getServerList().get(1)).getIP());
        assertEquals("127.0.0.1:8080,localhost:9,", info.getServerListString());
    }
}
