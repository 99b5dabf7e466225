// Stand-in for the host platform's analytics APIFieldType, with only the members that this project calls.
package com.kingdee.bos.qing.data.model.runtime.api;

public enum APIFieldType {
    STRING,
    NUMBER
}
