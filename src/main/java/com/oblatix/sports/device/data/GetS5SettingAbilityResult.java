/*
 * Holds a setting ability reply: result code, current value, option strings and option type, each
 * tagged with a JsonField name.
 */
package com.oblatix.sports.device.data;

import com.oblatix.sports.http.JsonField;

public class GetS5SettingAbilityResult {
    /**
     * Stays -1 until a value is assigned.
     */
    @JsonField(name = "rval")
    public int rval = -1;

    @JsonField(name = "current")
    public String current;

    @JsonField(name = "options")
    public String[] options;

    @JsonField(name = "optionstype")
    public String optionsType;
}
