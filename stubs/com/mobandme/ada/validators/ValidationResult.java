// Stand-in for the Ada ORM library's validation result: a required field left empty and the
// string resource of its message.
package com.mobandme.ada.validators;

public class ValidationResult {

    public final String fieldName;

    public final int messageResourceId;

    public ValidationResult(String fieldName, int messageResourceId) {
        this.fieldName = fieldName;
        this.messageResourceId = messageResourceId;
    }
}
