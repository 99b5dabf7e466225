// Stand-in for the host platform's OrgEdit (an org field's control), with only the members that this project calls.
package kd.bos.form.field;

public class OrgEdit extends BasedataEdit {
}
