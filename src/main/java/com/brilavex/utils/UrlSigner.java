/*
 * Builds signed media URLs. Both public methods take the file name after the last '/', make a
 * timestamp, and build a client id from the video quality. They hash timestamp, user, client id,
 * file name and stored password hash into a hex signature. They differ only in layout: query
 * parameters or path segments. timeOffset shifts the device clock by that many milliseconds before
 * formatting.
 */
package com.brilavex.utils;

public final class UrlSigner
{
    public static long timeOffset = 0;


    /**
     * Appends the shifted clock's UTC time as yyyyMMddHHmmss. Whole days since the epoch become a
     * Julian day number, which the integer steps below turn into a Gregorian year, month and day.
     */
    private static void appendTimestamp(StringBuffer p_time)
    {
        long time = System.currentTimeMillis() + timeOffset;
        
        long totalDays = time / 24 / 60 / 60 / 1000;
        long dayTime   = time % (24 * 60 * 60 * 1000);

        // convert days since the epoch to a Julian day number
        totalDays += 2440588;

        // For day 0, the steps give a=2472632, b=67, c=25508, d=69, e=306 and m=10, which yield
        // day 1 of month 1.
        long a = totalDays + 32044;

        long b = (4 * a + 3) / 146097;
        long c = a - (146097 * b) / 4;

        long d = (4 * c + 3) / 1461;
        long e = c - (1461 * d) / 4;
        long m = (5 * e + 2) / 153;

        long day    = e - (153 * m + 2) / 5 + 1;
        long month  = m + 3 - 12 * (m / 10);
        long year   = 100 * b + d - 4800 + m / 10;

        p_time.append(year);
        // Month, day, hour, minute and second are zero-padded to two digits; the year is not.
        if (month < 10) p_time.append("0");
        p_time.append(month);
        if (day < 10) p_time.append("0");
        p_time.append(day);

        // For 3,723,000 ms into the day, this gives hours 1, minutes 2 and seconds 3, appended as
        // 010203.
        long hours      = dayTime      / 60 / 60 / 1000;
        long minutes    = dayTime %  (60 * 60 * 1000)  / 60 / 1000;
        long seconds    = dayTime %  (60 * 1000)       / 1000;
        
        if (hours < 10) p_time.append("0");
        p_time.append(hours);
        if (minutes < 10) p_time.append("0");
        p_time.append(minutes);
        if (seconds < 10) p_time.append("0");
        p_time.append(seconds);        
    }

    private static void computeSignature(String p_input, StringBuffer p_auth)
                    throws Exception
    {
        // The signature is the 16-byte Digest result over the platform-default encoding of the
        // input, appended as hex.
        Digest dig = new Digest();
        dig.update(p_input.getBytes());

        byte digest[] = new byte[16];
        dig.finish(digest);

        StringUtil.appendHex(digest, p_auth);
    }

    public static String buildAuthUrl(String p_url, int p_videoQuality)
                    throws Exception {
        // With no '/' there is no file name, and an empty string is returned instead of a URL.
        int fnIdx = p_url.lastIndexOf('/');
        if (fnIdx == -1) {
            return "";
        }
        String filename = p_url.substring(fnIdx + 1);

        String user = "demo_user";
        String passwdHash = "SECRET_PLACEHOLDER";

        StringBuffer buffer = new StringBuffer();
        appendTimestamp(buffer);
        String rtime = buffer.toString();

        buffer.setLength(0);
        buffer.append("0100070000");
        // Qualities below 10 get a leading zero: 5 becomes "05" and 12 stays "12".
        if (p_videoQuality < 10)
            buffer.append("0");
        buffer.append(p_videoQuality);
        buffer.append("01000000");
        String cid = buffer.toString();

        buffer.setLength(0);
        computeSignature(rtime + user + cid + filename + passwdHash,
                        buffer);
        String hash = buffer.toString();

        buffer.setLength(0);
        buffer.append(p_url);
        buffer.append("?auth=");
        buffer.append(hash);
        buffer.append("&user_id=");
        buffer.append(user);
        buffer.append("&rtime=");
        buffer.append(rtime);
        buffer.append("&client_id=");
        buffer.append(cid);
        buffer.append("&ext=.3gp");

        return buffer.toString();
    }

    public static String buildDownloadUrl(String p_url, int p_videoQuality)
                    throws Exception {
        int fnIdx = p_url.lastIndexOf('/');
        if (fnIdx == -1) {
            return "";
        }
        String filename = p_url.substring(fnIdx + 1);
        String pathName = p_url.substring(0, fnIdx + 1);

        // A file name without '.' also yields an empty string. For a/b/clip.mp4, the result is
        // a/b/, then hash, user, time and client id segments, then mp4/clip.3gp.
        int lastIdx = filename.lastIndexOf('.');
        if (lastIdx == -1) {
            return "";
        }
        String basename = filename.substring(0, lastIdx);
        String extension = filename.substring(lastIdx + 1);

        String user = "demo_user";
        String passwdHash = "SECRET_PLACEHOLDER";

        StringBuffer buffer = new StringBuffer();
        appendTimestamp(buffer);
        String rtime = buffer.toString();

        buffer.setLength(0);
        buffer.append("0100070000");
        if (p_videoQuality < 10)
            buffer.append("0");
        buffer.append(p_videoQuality);
        buffer.append("01000000");
        String cid = buffer.toString();

        buffer.setLength(0);
        // The full file name, extension included, is signed, even though the URL rewrites it as
        // basename plus .3gp.
        computeSignature(rtime + user + cid + filename + passwdHash,
                        buffer);
        String hash = buffer.toString();

        buffer.setLength(0);
        buffer.append(pathName);
        buffer.append(hash);
        buffer.append("/");
        buffer.append(user);
        buffer.append("/");
        buffer.append(rtime);
        buffer.append("/");
        buffer.append(cid);
        buffer.append("/");
        buffer.append(extension);
        buffer.append("/");
        buffer.append(basename);
        buffer.append(".3gp");

        return buffer.toString();
    }
}
