// Stand-in for slimeknights.tconstruct.TConstruct, Tinkers' Construct's mod class: zq_dnd only
// looks it up by name (RuleValidator) to learn whether Tinkers is present.
package slimeknights.tconstruct;

public final class TConstruct {
    private TConstruct() {
    }
}
