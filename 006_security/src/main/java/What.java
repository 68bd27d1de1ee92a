/**
 * Holds a fixed build identification string and prints it when run as a program; because the
 * string already ends in a newline, println leaves a trailing blank line.
 */
public class What {

    private static final String version = "@(#)/vobs/cello/emas/control_dm/emlauncher_emc_lm "
        + "launcher jvm "
        + "crbs_LM_emasLauncherLm_R0_S7.14\n"
        + "@(#)CXC1721561 R15E 2012-05-22 12:15:16 CEST 93d6044e-c792f634-672e\n";

    public What() {
        super();
    }

    /**
     * Prints the version string.
     */
    public static void main(final String[] args) {
        System.out.println(version);
    }

}
