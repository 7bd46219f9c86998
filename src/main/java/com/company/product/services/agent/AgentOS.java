/*
 * Parses an agent's OS description of up to six "::"-separated parts (kernel, distribution name,
 * version, architecture, pseudoname, release) and decides whether that OS is supported. The
 * constructor fills fields from left to right and keeps defaults for any part that is absent. Each
 * NAME constant supplies its own version rule through isValidOsVersion, which isValidOs combines
 * with a shared kernel check. For example, "linux::ubuntu::22.04::x86_64" gives LINUX, UBUNTU, 22,
 * 4 and x86_64, and is valid because 22 lies in Ubuntu's 16–26 range.
 */
package com.company.product.services.agent;

import com.company.product.api.plugin.plugins.physical.common.Constants;

import java.util.stream.Stream;

import org.apache.commons.lang3.math.NumberUtils;

public class AgentOS
{
    private static final String OS_NAME_UBUNTU      = "ubuntu";
    private static final String OS_NAME_REDHAT      = "redhat";
    private static final String OS_NAME_SUSE        = "suse";
    private static final String OS_NAME_CENTOS      = "centos";
    private static final String OS_NAME_DEBIAN      = "debian";
    private static final String OS_NAME_ROCKY       = "rocky";
    private static final String OS_NAME_ALMA        = "almalinux";
    private static final String OS_NAME_CLOUD       = "cloudlinux";
    private static final String OS_NAME_FEDORA      = "fedora";
    private static final String OS_NAME_MINT        = "linuxmint";
    private static final String OS_NAME_LMDE        = "lmde";
    /**
     * Unlike the other names, this one contains spaces and capitals; parseName compares ignoring
     * case, so "oracle linux server" also matches.
     */
    private static final String OS_NAME_ORACLE      = "Oracle Linux Server";
    private static final String OS_NAME_AIX         = "aix";

    private static final String OS_KERNEL_LINUX     = "linux";
    private static final String OS_KERNEL_AIX       = "aix";

    /**
     * Only LINUX and AIX pass isValidOsKernel; any other kernel string becomes OTHER.
     */
    public enum KERNEL
    {
        LINUX,
        OTHER,
        AIX;
    }

    /**
     * Each constant pairs the name string used for parsing with its supported-version rule. The
     * rules only read the parsed major, minor, architecture and pseudoname.
     */
    public enum NAME
    {
        UBUNTU()
        {
            @Override
            public String getOsName()
            {
                return AgentOS.OS_NAME_UBUNTU;
            }

            @Override
            protected boolean isValidOsVersion(AgentOS agentOS)
            {
                int versionMajor = agentOS.getVersionMajor();
                // The range is inclusive, so 16.04 through 26.x pass and 14.04 fails.
                return versionMajor >= 16 && versionMajor <= 26;
            }
        },
        REDHAT()
        {
            @Override
            public String getOsName()
            {
                return AgentOS.OS_NAME_REDHAT;
            }

            @Override
            protected boolean isValidOsVersion(AgentOS agentOS)
            {
                int versionMajor = agentOS.getVersionMajor();

                return versionMajor == 7 || versionMajor == 8 || versionMajor == 9 || versionMajor == 10;
            }
        },
        CENTOS()
        {
            @Override
            public String getOsName()
            {
                return AgentOS.OS_NAME_CENTOS;
            }

            @Override
            protected boolean isValidOsVersion(AgentOS agentOS)
            {
                int versionMajor = agentOS.getVersionMajor();
                Constants.ARCH architecture = agentOS.getArchitecture();

                // Architecture is only compared against x32, so an absent architecture (null) or
                // NOT_DETECT still passes.
                return (versionMajor == 7 || versionMajor == 8 || versionMajor == 9 || versionMajor == 10) && architecture != Constants.ARCH.x32;
            }
        },
        ORACLE()
        {
            @Override
            public String getOsName()
            {
                return AgentOS.OS_NAME_ORACLE;
            }

            @Override
            protected boolean isValidOsVersion(AgentOS agentOS)
            {
                int versionMajor = agentOS.getVersionMajor();
                return versionMajor == 7 || versionMajor == 8 || versionMajor == 9 || versionMajor == 10;
            }
        },
        ROCKY()
        {
            @Override
            public String getOsName()
            {
                return AgentOS.OS_NAME_ROCKY;
            }

            @Override
            protected boolean isValidOsVersion(AgentOS agentOS)
            {
                int versionMajor = agentOS.getVersionMajor();
                return versionMajor == 7 || versionMajor == 8 || versionMajor == 9 || versionMajor == 10;
            }

        },
        ALMA()
        {
            @Override
            public String getOsName()
            {
                return AgentOS.OS_NAME_ALMA;
            }

            @Override
            protected boolean isValidOsVersion(AgentOS agentOS)
            {
                int versionMajor = agentOS.getVersionMajor();
                return versionMajor == 8 || versionMajor == 9 || versionMajor == 10;
            }
        },
        CLOUD()
        {
            @Override
            public String getOsName()
            {
                return AgentOS.OS_NAME_CLOUD;
            }

            @Override
            protected boolean isValidOsVersion(AgentOS agentOS)
            {
                int versionMajor = agentOS.getVersionMajor();
                return versionMajor == 8 || versionMajor == 9 || versionMajor == 10;
            }
        },
        FEDORA()
        {
            @Override
            public String getOsName()
            {
                return AgentOS.OS_NAME_FEDORA;
            }

            @Override
            protected boolean isValidOsVersion(AgentOS agentOS)
            {
                int versionMajor = agentOS.getVersionMajor();
                return versionMajor >= 40 && versionMajor <= 44;
            }
        },
        SUSE()
        {
            @Override
            public String getOsName()
            {
                return AgentOS.OS_NAME_SUSE;
            }

            @Override
            protected boolean isValidOsVersion(AgentOS agentOS)
            {
                int versionMajor = agentOS.getVersionMajor();
                // A missing pseudoname is treated as empty, so version 12 then fails instead of
                // throwing.
                String pseudoName = agentOS.getPseudoname() != null ? agentOS.getPseudoname() : "";

                // Service-pack markers are matched case-sensitively as lowercase substrings: 12
                // with "sp4" passes, 12 with "SP4" or "sp2" fails, and 15 or 16 pass whatever the
                // pseudoname.
                return ( versionMajor == 12 &&
                        (pseudoName.contains("sp3") || pseudoName.contains("sp4") || pseudoName.contains("sp5")) )
                        || ( versionMajor == 15 )
                        || ( versionMajor == 16 );
            }
        },
        DEBIAN()
        {
            @Override
            public String getOsName()
            {
                return AgentOS.OS_NAME_DEBIAN;
            }

            @Override
            protected boolean isValidOsVersion(AgentOS agentOS)
            {
                // Minor versions are bounded per major: 10.0–10.13, 11.0–11.11, 12.0–12.15, and
                // any 13.x. For example, 12.16 fails, and 32-bit hosts fail whatever the version.
                int versionMajor = agentOS.getVersionMajor();
                int versionMinor = agentOS.getVersionMinor();
                Constants.ARCH architecture = agentOS.getArchitecture();

                // Check if the debian version is supported
                return ( ( ( versionMajor == 10 && ( versionMinor >= 0 && versionMinor <= 13) ) ||
                        ( versionMajor == 11 && ( versionMinor >= 0 && versionMinor <= 11) ) ||
                        ( versionMajor == 12 && ( versionMinor >= 0 && versionMinor <= 15) ) ||
                        ( versionMajor == 13) ) && architecture != Constants.ARCH.x32  );
            }
        },
        MINT()
        {
            @Override
            public String getOsName()
            {
                return AgentOS.OS_NAME_MINT;
            }

            @Override
            protected boolean isValidOsVersion(AgentOS agentOS)
            {
                int versionMajor = agentOS.getVersionMajor();
                Constants.ARCH architecture = agentOS.getArchitecture();
                
                // Accepts major 22 or 7 only; 21.x fails.
                return ( (versionMajor == 22 || versionMajor == 7) && architecture != Constants.ARCH.x32);
            }
        },
        LMDE()
        {
            @Override
            public String getOsName()
            {
                return AgentOS.OS_NAME_LMDE;
            }

            @Override
            protected boolean isValidOsVersion(AgentOS agentOS)
            {
                int versionMajor = agentOS.getVersionMajor();
                Constants.ARCH architecture = agentOS.getArchitecture();

                return (versionMajor == 7 && architecture != Constants.ARCH.x32);
            }
        },
        AIX()
        {
            @Override
            public String getOsName()
            {
                return AgentOS.OS_NAME_AIX;
            }

            @Override
            protected boolean isValidOsVersion(AgentOS agentOS)
            {
                int versionMajor = agentOS.getVersionMajor();
                int versionMinor = agentOS.getVersionMinor();
                // Accepts 7.1 through 7.3; 7.0 and 7.4 fail.
                return versionMajor == 7 && versionMinor >= 1 && versionMinor <= 3;
            }
        },
        OTHER()
        {
            @Override
            public String getOsName()
            {
                // The empty name keeps OTHER from matching a real distribution in parseName; an
                // empty second field resolves to OTHER either way.
                return "";
            }

            @Override
            protected boolean isValidOsVersion(AgentOS agentOS)
            {
                return false;
            }
        };

        public abstract String getOsName();

        protected abstract boolean isValidOsVersion(AgentOS agentOS);

        /**
         * Both checks must hold, so a known name with an unrecognised kernel is rejected. The
         * kernel check does not tie a name to a kernel, so AIX under a "linux" kernel string is
         * still judged by its version rule.
         */
        public boolean isValidOs(AgentOS agentOS)
        {
            return isValidOsKernel(agentOS) && isValidOsVersion(agentOS);
        }

        private boolean isValidOsKernel(AgentOS agentOS)
        {
            return agentOS.getKernel() == KERNEL.LINUX || agentOS.getKernel() == KERNEL.AIX;
        }
    }

    /**
     * Defaults apply when the input is null or too short: OTHER kernel and name, version 0.0, and
     * null architecture, pseudoname and release. With these, isValidOs returns false.
     */
    private KERNEL kernel = KERNEL.OTHER;
    private NAME name = NAME.OTHER;
    private int versionMajor;
    private int versionMinor;
    private Constants.ARCH architecture;
    private String pseudoname;
    private String release;


    /**
     * A null value leaves every default in place.
     */
    public AgentOS(final String value)
    {
        if (value == null)
        {
            return;
        }

        // String.split drops trailing empty parts, so "linux::ubuntu::" yields two parts and the
        // version stays 0.
        String[] osInfo = value.split("::");
        // The index advances only when a part is consumed, so each part keeps its fixed position.
        int n = 0;

        if (osInfo.length > 0)
        {
            parseKernel(osInfo[n++]);
        }

        if (osInfo.length > 1)
        {
            parseName(osInfo[n++]);
        }

        if (osInfo.length > 2)
        {
            parseVersion(osInfo[n++]);
        }

        if (osInfo.length > 3)
        {
            parseArchitecture(osInfo[n++]);
        }

        if (osInfo.length > 4)
        {
            this.pseudoname = osInfo[n++];
        }

        if (osInfo.length > 5)
        {
            // The release is read only by toString.
            this.release = osInfo[n];
        }
    }

    public KERNEL getKernel()
    {
        return this.kernel;
    }

    public NAME getName()
    {
        return this.name;
    }

    public int getVersionMajor()
    {
        return this.versionMajor;
    }

    public int getVersionMinor()
    {
        return this.versionMinor;
    }

    public Constants.ARCH getArchitecture()
    {
        return this.architecture;
    }

    public String getPseudoname()
    {
        return this.pseudoname;
    }

    private void parseKernel(final String value)
    {
        if ( OS_KERNEL_LINUX.equals(value) )
        {
            this.kernel = KERNEL.LINUX;

        } else if ( OS_KERNEL_AIX.equals(value) )
        {
            this.kernel = KERNEL.AIX;
        } else
        {
            this.kernel = KERNEL.OTHER;
        }
    }

    private void parseName(final String value)
    {
        // Searches constants in declaration order and takes the first match that ignores case;
        // unknown names become OTHER.
        this.name = Stream.of(NAME.values())
                .filter(n -> n.getOsName().equalsIgnoreCase(value))
                .findFirst()
                .orElse(NAME.OTHER);
    }

    private void parseVersion(final String value)
    {
        // The dot is escaped because split takes a regex. NumberUtils.toInt returns 0 for
        // non-numeric text, so "8.x" gives 8.0 and "abc" gives 0.0, which no version rule accepts.
        String[] version = value.split("\\.");
        if ( version.length > 0 )
        {
            this.versionMajor = NumberUtils.toInt(version[0], 0);
        }
        if ( version.length > 1 )
        {
            this.versionMinor = NumberUtils.toInt(version[1], 0);
        }
    }

    /**
     * "64" is an alias for x86_64. Any unlisted value, for example "aarch64", becomes NOT_DETECT,
     * which the x32-only checks still let through.
     */
    private void parseArchitecture(final String value)
    {
        switch (value)
        {
            case "x86_64":
            case "64":
                this.architecture = Constants.ARCH.x86_64;
                break;
            case "i386":
            case "i686":
                this.architecture = Constants.ARCH.x32;
                break;
            case "ppc64le":
                this.architecture = Constants.ARCH.PPC64LE;
                break;
            default:
                this.architecture = Constants.ARCH.NOT_DETECT;
                break;
        }
    }

    @Override
    public String toString()
    {
        // Minor versions 1–9 are zero-padded, so 22.4 prints as 22.04. A minor of 0, or of 10 and
        // up, prints unchanged, for example 22.0 and 22.10.
        return "AgentOS{" +
                kernel + " " +
                name + " " +
                versionMajor + "." +  (versionMinor > 0 && versionMinor < 10 ? "0" + versionMinor : versionMinor) + " " +
                architecture + " '" +
                pseudoname + "' " +
                release + "}";
    }
}
