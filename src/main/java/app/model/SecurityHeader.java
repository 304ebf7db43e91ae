package app.model;

import android.util.Base64;

import app.util.HashUtils;

import java.security.SecureRandom;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Random;

/**
 * Holds the fields of the login header. Every toMap call regenerates nonce, created and digest,
 * while user, tenant and the hashed password stay fixed.
 */
public class SecurityHeader {

    protected final String user;

    protected String initialPassword;
    protected final String tenant;

    protected String created;
    protected String password;
    protected String hashedPassword;

    protected String nonce;

    protected String passDigest;

    private Date timestamp = null;

    /**
     * Ctor
     * @param tenant             Tenant alias name
     * @param user               User
     * @param password           User password
     * @param isAlreadyHashed   Decide if the password represents a
     *                           plain text or an already md5 hashed password
     */
    public SecurityHeader(final String tenant, final String user, final String password, final boolean isAlreadyHashed) {
        this(tenant, user, password, isAlreadyHashed, null);
    }

    /**
     * Ctor
     * @param tenant             Tenant alias name
     * @param user               User
     * @param password           User password
     * @param isAlreadyHashed    Decide if the password represents a
     *                           plain text or an already md5 hashed password
     * @param timestamp          Timestamp of header generation
     */
    public SecurityHeader(final String tenant, final String user, final String password, final boolean isAlreadyHashed, final Date timestamp) {
        this.tenant = tenant;
        // password starts as given and is replaced by its hash in initialize.
        this.initialPassword = this.password = password;
        this.user = user;
        setTimestamp(timestamp);
        initialize(isAlreadyHashed);
    }

    /**
     * Generates new randomized security header
     */
    private void refresh() {
        initialize(true);
    }

    /**
     * Generates the security header
     * @param isAlreadyHashed Is the plaintext password already hashed by md5
     */
    private void initialize(final boolean isAlreadyHashed) {
        nonce = createNonce();
        created = formatCreated();
        if (isAlreadyHashed) {
            hashedPassword = password;
        } else {
            hashedPassword = HashUtils.md5(password);
        }
        // From here on password holds the hash, so refresh can call initialize(true) without
        // hashing twice, and matches expects the hashed password.
        password = hashedPassword;
        passDigest = createDigest();
    }

    /**
     * @return the time-stamp format used for the "Created" attribute in the security header.
     */
    private String formatCreated() {
        // Two-digit year and second resolution. A fixed timestamp gives the same created value on
        // every refresh; only the nonce changes.
        final DateFormat df = new SimpleDateFormat("yy-MM-dd HH:mm:ss");
        return df.format(timestamp == null ? new Date() : timestamp);
    }

    /**
     * @return a random nonce as an upper case hex string
     */
    private String createNonce() {
        final Random rgenerator = new SecureRandom();
        // Multiplied as a long so the result cannot overflow int. Values run from 36746 to
        // 8589971330, which is 4 to 9 hex digits.
        final long number = rgenerator.nextInt(Integer.MAX_VALUE) * 4L + 36746L;
        String result = Long.toHexString(number).toUpperCase();
        // pad to an even number of hex digits so it can be read as bytes
        if (result.length() % 2 != 0) {
            // Example: 0x1F4A9 becomes "1F4A9F".
            result += "F";
        }
        return result;
    }

    /**
     * Creates based on the different header fields, the password digest
     * @return passwordDiggest
     */
    private String createDigest() {
        // The parts are joined in this order: nonce characters, created, tenant, hash. A null
        // tenant contributes the text "null". hexToString never sees an odd length here because
        // createNonce pads.
        final String digest = hexToString(nonce) + created + tenant + hashedPassword;
        // NO_WRAP keeps the Base64 text on a single line.
        final byte[] digestBase64Encoded = Base64.encode(HashUtils.sha1Bytes(digest), Base64.NO_WRAP);
        return new String(digestBase64Encoded);
    }

    /**
     * Converts a hex string into a string of the characters it encodes
     * @param hexString hex digits, two per character
     * @return the transformed string value of nonce, null for an odd number of digits
     */
    private String hexToString(final String hexString) {
        if (hexString.length() % 2 != 0) {
            //numbers of char must be event
            return null;
        }
        final StringBuilder sb = new StringBuilder();
        // Each pair of digits becomes one char from 0 to 255; "4142" gives "AB".
        for (int i = 0; i < hexString.length() - 1; i += 2) {
            final String hex = hexString.substring(i, i + 2);
            final int dec = Integer.parseInt(hex, 16);
            sb.append((char) dec);
        }
        return sb.toString();
    }

    /**
     * @param tenant
     *            Decides if member tennant is equal to paramater tenant
     * @param user
     *            Decides if member user is equal to paramater user
     * @param password
     *            Decides if member password is equal to paramater password
     * @return Does member tenant, user and password match the given parameters or not
     */
    public boolean matches(final String tenant, final String user, final String password) {
        return Objects.equals(this.tenant, tenant) && Objects.equals(this.user, user) && Objects.equals(this.password, password);
    }

    /**
     * @return user
     */
    public String getUser() {
        return user;
    }

    /**
     * @return created Date
     */
    public String getCreated() {
        return created;
    }

    /**
     * @return the security header as a map
     */
    public synchronized Map toMap() {
        // Synchronized so concurrent calls cannot mix the fields of two refreshes in one map.
        final Map headerMap = new HashMap();
        refresh();
        headerMap.put("benutzer", getUser());
        headerMap.put("nonce", getNonce());
        headerMap.put("created", getCreated());
        headerMap.put("mandant", getTenant());
        headerMap.put("passdigest", getPassDigest());
        return headerMap;
    }

    /**
     * @return tenant
     */
    public String getTenant() {
        return tenant;
    }

    /**
     * @return hashed password
     */
    public String getHashedPassword() {
        return hashedPassword;
    }

    /**
     * @return nonce
     */
    public String getNonce() {
        return nonce;
    }

    /**
     * @return password digest
     */
    public String getPassDigest() {
        return passDigest;
    }

    /**
     * @param timestamp
     *            The timestamp for creation time in header
     */
    public void setTimestamp(final Date timestamp) {
        this.timestamp = timestamp;
    }

}
