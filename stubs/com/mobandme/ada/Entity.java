// Stand-in for the Ada ORM library's Entity (the library is not served by any registry here):
// the base of every stored class, with its own row id (column ID) and its save status.
package com.mobandme.ada;

import com.mobandme.ada.annotations.RequiredFieldValidation;
import com.mobandme.ada.validators.ValidationResult;

import java.util.ArrayList;
import java.util.List;

public abstract class Entity {

    public static final int STATUS_NOTHING = 0;
    public static final int STATUS_NEW = 1;
    public static final int STATUS_UPDATED = 2;
    public static final int STATUS_DELETED = 3;

    Long ID;
    private int status = STATUS_NEW;
    Entity parent;

    public Entity() {
    }

    public Long getID() {
        return ID;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public Entity getParent() {
        return parent;
    }

    /** Required fields (RequiredFieldValidation) that are null or empty. */
    public List<ValidationResult> getValidationResult() {
        List<ValidationResult> result = new ArrayList<ValidationResult>();
        for (Class<?> c = getClass(); c != Entity.class; c = c.getSuperclass()) {
            for (java.lang.reflect.Field f : c.getDeclaredFields()) {
                RequiredFieldValidation required = f.getAnnotation(RequiredFieldValidation.class);
                if (required == null) continue;
                try {
                    f.setAccessible(true);
                    Object value = f.get(this);
                    if (value == null || value.toString().trim().isEmpty()) {
                        result.add(new ValidationResult(f.getName(), required.messageResourceId()));
                    }
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return result;
    }

    public String getValidationResultString() {
        StringBuilder sb = new StringBuilder();
        for (ValidationResult validation : getValidationResult()) {
            if (sb.length() > 0) sb.append(", ");
            sb.append(validation.fieldName);
        }
        return sb.toString();
    }

    /** Copies the text of the views named by Databinding into this entity's String fields. */
    public void bind(android.app.Activity activity) {
        for (Class<?> c = getClass(); c != Entity.class; c = c.getSuperclass()) {
            for (java.lang.reflect.Field f : c.getDeclaredFields()) {
                com.mobandme.ada.annotations.Databinding binding = f.getAnnotation(com.mobandme.ada.annotations.Databinding.class);
                android.view.View view = binding == null ? null : activity.findViewById(binding.ViewId());
                if (!(view instanceof android.widget.TextView) || f.getType() != String.class) continue;
                try {
                    f.setAccessible(true);
                    f.set(this, ((android.widget.TextView) view).getText().toString());
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }
}
