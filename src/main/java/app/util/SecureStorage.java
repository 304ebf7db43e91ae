/*
 * Stores short strings encrypted on disk, one file per name under the app's files directory, using
 * an RSA key pair held in the Android key store. writeSecret encrypts with the public key and
 * readSecret decrypts with the private key. Both fetch the key under the same alias, after
 * getOrCreateKeyStore has generated the pair on first use. migrateSecrets moves entries from an
 * older directory and alias into the current ones, decrypting each with the old key and rewriting
 * it. Errors are printed and turned into fallback, null or false results.
 */
package app.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyProperties;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.UnrecoverableEntryException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Calendar;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.security.auth.x500.X500Principal;

public abstract class SecureStorage
{
    /**
     * Every encrypt and decrypt gets a fresh instance from this provider. Any failure becomes an
     * unchecked RuntimeException, which the callers' catch lists do not cover.
     */
    private static Cipher getCipher()
    {
        try
        {
            return Cipher.getInstance("RSA/ECB/PKCS1Padding", "AndroidKeyStoreBCWorkaround");
        }
        catch (Exception e)
        {
            throw new RuntimeException("getCipher: Failed to get an instance of Cipher", e);
        }
    }

    /**
     * load(null) must run before the key store can be queried. If the alias is absent, a 4096-bit
     * RSA pair with a self-signed certificate valid for one year from now is generated.
     * generateKeyPair stores the pair in the key store, so the returned pair is not needed. An
     * existing alias is left as it is.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private static KeyStore getOrCreateKeyStore(Context context, String name) throws IOException, InvalidAlgorithmParameterException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, CertificateException
    {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);

        if(!keyStore.containsAlias(name))
        {
            Calendar start = Calendar.getInstance();
            Calendar end = Calendar.getInstance();
            end.add(Calendar.YEAR, 1);

            KeyPairGeneratorSpec.Builder builder = new KeyPairGeneratorSpec.Builder(context)
                    .setAlias(name).setKeyType(KeyProperties.KEY_ALGORITHM_RSA).setKeySize(4096)
                    .setSubject(new X500Principal("CN=BLibCore")).setSerialNumber(BigInteger.ONE)
                    .setStartDate(start.getTime()).setEndDate(end.getTime());

            KeyPairGeneratorSpec keyPairGeneratorSpec = builder.build();

            KeyPairGenerator generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore");
            generator.initialize(keyPairGeneratorSpec);

            generator.generateKeyPair();
        }

        return keyStore;
    }

    /**
     * getEntry returns null for an unknown alias, so the getPrivateKey call throws
     * NullPointerException, which triggers the getKey lookup. That lookup also returns null for an
     * unknown alias, and any exception it throws gives null as well.
     */
    private static PrivateKey getPrivateKey2(KeyStore keyStore, String name) throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableEntryException
    {
        PrivateKey key;

        try
        {
            key = ((KeyStore.PrivateKeyEntry) keyStore.getEntry(name, null)).getPrivateKey();
        }
        catch(NullPointerException ee)
        {
            try
            {
                key = (PrivateKey) keyStore.getKey(name, null);
            }
            catch(Exception e)
            {
                e.printStackTrace();
                return null;
            }
        }

        return key;
    }

    /**
     * Uses the same two-step lookup as getPrivateKey2. The public key comes from the entry's
     * certificate or, failing that, from getCertificate. A missing certificate ends in null.
     */
    private static PublicKey getPublicKey2(KeyStore keyStore, String name) throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableEntryException
    {
        PublicKey key;

        try
        {
            KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) keyStore.getEntry(name, null);
            key = privateKeyEntry.getCertificate().getPublicKey();
        }
        catch(NullPointerException ee)
        {
            try
            {
                Certificate certificate = keyStore.getCertificate(name);
                key = certificate.getPublicKey();
            }
            catch(Exception e)
            {
                e.printStackTrace();
                return null;
            }
        }

        return key;
    }

    /**
     * Returns fallback when the key is unavailable, the file is missing, or a listed exception
     * occurs. Decryption streams the file through the cipher one byte at a time into a list, then
     * copies the list into an array and decodes it as UTF-8.
     */
    public static String readSecret(Context context, String fileName, String fallback)
    {
        try
        {
            KeyStore keyStore = getOrCreateKeyStore(context, "secstorekey_2022");
            PrivateKey privateKey = getPrivateKey2(keyStore, "secstorekey_2022");

            if(privateKey == null)
                return fallback;

            String filesDir = context.getFilesDir().getAbsolutePath();
            String filePath = filesDir + File.separator + "secstore_2022" + File.separator + fileName;
            File file = new File(filePath);

            if(file.exists() == false)
                return fallback;

            Cipher cipher = SecureStorage.getCipher();
            cipher.init(Cipher.DECRYPT_MODE, privateKey);
            ArrayList<Byte> values = new ArrayList<>();
            int nextByte;

            try(CipherInputStream cipherInputStream = new CipherInputStream(new FileInputStream(filePath), cipher))
            {
                while((nextByte = cipherInputStream.read()) != -1)
                    values.add((byte) nextByte);
            }

            byte[] bytes = new byte[values.size()];

            for(int i = 0; i < bytes.length; i++)
                bytes[i] = values.get(i);

            return new String(bytes, 0, bytes.length, StandardCharsets.UTF_8);
        }
        catch(NoSuchAlgorithmException | UnsupportedOperationException | NoSuchProviderException | InvalidAlgorithmParameterException | KeyStoreException | CertificateException | IOException | UnrecoverableEntryException | InvalidKeyException e)
        {
            e.printStackTrace();
            return fallback;
        }
    }

    /**
     * Reads a file written under the older "secstorekey" alias and returns null on any listed
     * failure. getOrCreateKeyStore generates that alias if it is absent.
     */
    private static String readSecretFile(Context context, File file)
    {
        try
        {
            KeyStore keyStore = getOrCreateKeyStore(context, "secstorekey");
            PrivateKey privateKey = getPrivateKey2(keyStore, "secstorekey");

            if(privateKey == null)
                return null;

            Cipher cipher = SecureStorage.getCipher();
            cipher.init(Cipher.DECRYPT_MODE, privateKey);
            ArrayList<Byte> values = new ArrayList<>();
            int nextByte;

            try(CipherInputStream cipherInputStream = new CipherInputStream(new FileInputStream(file), cipher))
            {
                while((nextByte = cipherInputStream.read()) != -1)
                    values.add((byte) nextByte);
            }

            byte[] bytes = new byte[values.size()];

            for(int i = 0; i < bytes.length; i++)
                bytes[i] = values.get(i);

            return new String(bytes, 0, bytes.length, StandardCharsets.UTF_8);
        }
        catch(NoSuchAlgorithmException | UnsupportedOperationException | NoSuchProviderException | InvalidAlgorithmParameterException | KeyStoreException | CertificateException | IOException | UnrecoverableEntryException | InvalidKeyException e)
        {
            e.printStackTrace();
        }

        return null;
    }

    // Moves entries from the old "secstore" directory into the current store, then removes the old files.
    public static void migrateSecrets(Context context)
    {
        File secStoreDir = new File(context.getFilesDir().getAbsolutePath() + File.separator + "secstore");

        if(secStoreDir.exists() && secStoreDir.isDirectory())
        {
            File[] files = secStoreDir.listFiles();

            for(File file : files)
            {
                String secret = readSecretFile(context, file);

                if(secret != null)
                    writeSecret(context, file.getName(), secret);

                // The old file is deleted whether or not it could be decrypted and rewritten, so
                // an unreadable entry is dropped.
                file.delete();
            }

            // This runs after each file has been removed, because File.delete only removes an
            // empty directory.
            secStoreDir.delete();
        }
    }

    /**
     * Returns true only when the file existed and was removed. A missing file gives false.
     */
    public static boolean deleteSecret(Context context, String fileName)
    {
        String filesDir = context.getFilesDir().getAbsolutePath();
        String filePath = filesDir + File.separator + "secstore_2022" + File.separator + fileName;
        File file = new File(filePath);

        if(file.exists())
            return file.delete();

        return false;
    }

    /**
     * Returns false when the public key cannot be found, the directory cannot be created, or a
     * listed exception occurs. An existing file with the same name is overwritten.
     */
    public static boolean writeSecret(Context context, String fileName, String text)
    {
        try
        {
            KeyStore keyStore = SecureStorage.getOrCreateKeyStore(context, "secstorekey_2022");
            PublicKey publicKey = SecureStorage.getPublicKey2(keyStore, "secstorekey_2022");

            if(publicKey == null)
                return false;

            String filesDir = context.getFilesDir().getAbsolutePath();
            File secureDir = new File(filesDir + File.separator + "secstore_2022");

            if(!secureDir.exists())
            {
                if(!secureDir.mkdirs())
                {
                    return false;
                }
            }

            String filePath = filesDir + File.separator + "secstore_2022" + File.separator + fileName;

            Cipher cipher = SecureStorage.getCipher();
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);
            CipherOutputStream cipherOutputStream = new CipherOutputStream(new FileOutputStream((filePath)), cipher);
            cipherOutputStream.write(text.getBytes(StandardCharsets.UTF_8));
            // Closing the stream runs the cipher's final step, which writes the encrypted block.
            // The file is complete only after this call.
            cipherOutputStream.close();
            return true;
        }
        catch(NoSuchAlgorithmException | UnsupportedOperationException | NoSuchProviderException | InvalidAlgorithmParameterException | KeyStoreException | CertificateException | IOException | UnrecoverableEntryException | InvalidKeyException e)
        {
            e.printStackTrace();
        }

        return false;
    }
}
