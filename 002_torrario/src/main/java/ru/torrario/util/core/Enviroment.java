/*
 * Detects the host operating system once, when the class is initialized, and exposes the result
 * through getOS. Detection first checks the platform path separator, then matches the os.name
 * system property against known name fragments in a fixed order. The nested enum lists the
 * recognised systems, and each constant carries a flag telling whether it counts as Unix-like.
 * WINDOWS is the only constant built with that flag false.
 */
package ru.torrario.util.core;

import java.io.File;

public abstract class Enviroment {

    public static enum OS {
        
        WINDOWS(false),
        
        LINUX, 
        
        UNIX_SOLARIS, 
        UNIX_HP, 
        UNIX_DIGITAL, 
        UNIX_AIX, 
        UNIX_BSD,
        UNIX_IRIX,
        
        MAC_OS, MAC_OS_X, 
        
        MPEiX, 
        
        OS_2,
        
        NETWARE,
        
        UNDEFINED;
        
        private final boolean nix;
        
        public boolean isNix() {
            return nix;
        }
        
        OS() {
            this(true);
        }
        
        OS(boolean nix) {
            this.nix = nix;
        }

    }
    
    /**
     * Computed once during class initialization, so every getOS call returns the same value
     * without reading system properties again.
     */
    private static final OS currentOS = checkOS();
    
    public static OS getOS() {
        return currentOS;
    }

    private static OS checkOS() {
        // A semicolon path separator alone decides WINDOWS, before os.name is read.
        if (';' == File.pathSeparatorChar)
            return OS.WINDOWS;

        // Real *nix, or Mac
        String osName = fixNull(System.getProperty("os.name"));
        // This test is case-sensitive because it runs before upper-casing. Every later test uses
        // the upper-cased name, so for example "SunOS" becomes "SUNOS" and matches UNIX_SOLARIS.
        if (osName.startsWith("Linux"))
            return OS.LINUX;
        
        osName = osName.toUpperCase();
        if (osName.startsWith("SOLARIS"))
            return OS.UNIX_SOLARIS;
        
        if (osName.startsWith("SUNOS"))
            return OS.UNIX_SOLARIS;
        
        if (osName.contains("HP-UX"))
            return OS.UNIX_HP;
        if (osName.contains("HP UX"))
            return OS.UNIX_HP;
        
        if (osName.contains("AIX"))
            return OS.UNIX_AIX;
        
        if (osName.contains("FREEBSD"))
            return OS.UNIX_BSD;
        
        if (osName.contains("IRIX"))
            return OS.UNIX_IRIX;
        
        if (osName.contains("DIGITAL UNIX"))
            return OS.UNIX_DIGITAL;
        
        if (osName.contains("MPE"))
            return OS.MPEiX;
        
        if (osName.contains("OS/2"))
            return OS.OS_2;
        
        if (osName.contains("NETWARE"))
            return OS.NETWARE;
        
        // OS X must be tested before the broader MAC test. "Mac OS X" upper-cases to "MAC OS X",
        // which contains both fragments, and would otherwise become MAC_OS.
        if (osName.contains("OS X"))
            return OS.MAC_OS_X;
        if (osName.contains("MAC"))
            return OS.MAC_OS;
        
        return OS.UNDEFINED;
    }
    
    private static String fixNull(String s) {
        // When StringUtil.isEmpty reports the value empty, an empty string is substituted, so the
        // name tests above fall through to UNDEFINED.
        return StringUtil.isEmpty(s) ? "" : s;
    }

}
