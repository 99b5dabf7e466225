// Stand-in for the host platform's ILocaleString, with only the members that this project calls.
package kd.bos.dataentity.entity;

public interface ILocaleString {

    String getLocaleValue();
}
