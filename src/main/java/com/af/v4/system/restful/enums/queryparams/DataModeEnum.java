/*
 * Named data-grouping modes, each pairing the string value a caller sends with a fixed DataMode of
 * five flags; toType and is resolve that string back to a mode.
 */
package com.af.v4.system.restful.enums.queryparams;

import com.af.v4.system.restful.service.QueryParamsService.DataMode;

import java.util.stream.Stream;

public enum DataModeEnum {

    /**全部分组数据**/
    ALL("all"
            ,new DataMode(true,true,true,true,true)),
    /**表单分组**/
    FORM("form",
            new DataMode(true,false,true,false,true)),
    /**table分组**/
    TABLE("table",
            new DataMode(false,true,false,true,false)),
    /**table及表单分组**/
    TABLE_FORM("table_form",
            new DataMode(false,true,false,true,true)),

    ONLY_FORM("only_form",
            new DataMode(true,false,false,false,false)),
    ONLY_TABLE("only_table",
            new DataMode(false,true,false,false,false)),
    /**清空数据**/
    CLEAR("clear",
            new DataMode(false,false,false,true,true)),
    /**仅返回新增修改分组**/
    ONLY_ADD_MODIFY("only_add_modify",
            new DataMode(false,false,true,true,false));

    private final String value;
    private final DataMode dataMode;
    DataModeEnum(String value,DataMode dataMode){
        this.value = value;
        this.dataMode = dataMode;
    }

    /**
     * Linear search by exact, case-sensitive match, so an unknown or null value yields null rather
     * than throwing; the values are distinct, so findAny has at most one candidate.
     */
    public static DataModeEnum toType(String value){
        return Stream.of(DataModeEnum.values())
                .filter(p->p.value.equals(value))
                .findAny()
                .orElse(null);
    }

    public static boolean is(String value){
        return DataModeEnum.toType(value) != null;
    }

    public String getValue() {
        return value;
    }

    public DataMode getDataMode() {
        return this.dataMode;
    }
}
