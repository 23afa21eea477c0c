package com.raldelor.sharp;

/** Human-readable ETA / size / resolution strings. */
public final class Fmt {
    private Fmt() {}

    /** Milliseconds -> "47 sec" / "8 min 30 sec" / "3 h 5 min". */
    public static String eta(long ms) {
        // Truncates, so 59 999 ms shows as "59 sec".
        long s = ms / 1000;
        if (s < 60) return s + " sec";
        if (s < 3600) return s / 60 + " min " + s % 60 + " sec";
        return s / 3600 + " h " + s % 3600 / 60 + " min";
    }

    /** Bytes -> "56 KB" / "120.5 MB" / "1.20 GB" (binary units). */
    public static String size(long b) {
        // Below 1 MiB the value is floored, so anything under 1024 bytes shows "0 KB".
        if (b < 1_048_576L) return (b / 1024) + " KB";
        // String.format uses the default locale, so the decimal separator may be a comma.
        if (b < 1_073_741_824L) return String.format("%.1f MB", b / 1_048_576.0);
        return String.format("%.2f GB", b / 1_073_741_824.0);
    }

    /** "1920×1080 · 1080p" / "3840×2160 · 4K". */
    public static String res(int w, int h) {
        int m = Math.max(w, h);
        // The long side decides the tag, so a portrait 1080×1920 is also "1080p".
        String tag = m >= 3800 ? "4K" : m >= 2500 ? "2K" : m >= 1900 ? "1080p"
            : m >= 1200 ? "720p" : "SD";
        return w + "×" + h + " · " + tag;
    }
}
