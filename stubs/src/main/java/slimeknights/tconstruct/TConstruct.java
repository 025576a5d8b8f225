// Stand-in for Tinkers' Construct's main class (slimeknights.tconstruct.TConstruct): its presence is what zq_dnd checks.
package slimeknights.tconstruct;

public final class TConstruct {
    public static final String MOD_ID = "tconstruct";

    private TConstruct() {
    }
}
