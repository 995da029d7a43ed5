/*
 * Gets and sets a model's properties by name. Four common fields (id, createdDate, modifiedDate,
 * author) use direct getter and setter calls, and any other name is resolved through JavaBeans
 * introspection of the model's runtime class. Subclass accessors override get and set to add their
 * own names and call back here for the rest.
 */
package com.melnodor.liveview.server.core.dashboard.storage;

import com.melnodor.liveview.server.core.dashboard.models.BaseModel;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;

public class BaseModelPropertyAccessor implements ModelPropertyAccessor {

    @Override
    public Object get(BaseModel data, String fieldName) throws ReflectiveOperationException {
        if (fieldName.equals("id")) {
            return data.getId();
        } else if (fieldName.equals("createdDate")) {
            return data.getCreatedDate();
        } else if (fieldName.equals("modifiedDate")) {
            return data.getModifiedDate();
        } else if (fieldName.equals("author")) {
            return data.getAuthor();
        } else {
            // Other names are matched against bean property names, which come from the getter and
            // setter names; for example, a getPageId method yields the property pageId.
            try {
                PropertyDescriptor descriptor = getDescriptor(data.getClass(), fieldName);

                // A property with no getter is reported the same way as an unknown name. An
                // exception thrown by the getter itself surfaces as InvocationTargetException,
                // which is a ReflectiveOperationException.
                if (descriptor != null && descriptor.getReadMethod() != null) {
                    return descriptor.getReadMethod().invoke(data);
                } else {
                    throw new IllegalArgumentException(String.format("cannot find %s in %s", fieldName, data.getClass().getName()));
                }
            } catch (IntrospectionException e) {
                throw new IllegalArgumentException(String.format("cannot find %s in %s", fieldName, data.getClass().getName()), e);
            }
        }
    }

    @Override
    public void set(BaseModel data, String fieldName, Object value) throws ReflectiveOperationException {
        if (fieldName.equals("id")) {
            // Values for the fixed fields are cast, so a wrong type, such as an Integer for
            // createdDate, throws ClassCastException rather than IllegalArgumentException.
            data.setId((String) value);
        } else if (fieldName.equals("createdDate")) {
            data.setCreatedDate((Long) value);
        } else if (fieldName.equals("modifiedDate")) {
            data.setModifiedDate((Long) value);
        } else if (fieldName.equals("author")) {
            data.setAuthor((String) value);
        } else {
            try {
                PropertyDescriptor descriptor = getDescriptor(data.getClass(), fieldName);

                if (descriptor != null && descriptor.getWriteMethod() != null) {
                    // Method.invoke throws IllegalArgumentException when the value does not fit
                    // the setter's parameter type.
                    descriptor.getWriteMethod().invoke(data, value);
                } else {
                    throw new IllegalArgumentException(String.format("cannot find %s in %s", fieldName, data.getClass().getName()));
                }
            } catch (IntrospectionException e) {
                throw new IllegalArgumentException(String.format("cannot find %s in %s", fieldName, data.getClass().getName()), e);
            }
        }
    }

    /**
     * Scans the class's property descriptors one by one and returns null when no property has that
     * name; both callers turn null into IllegalArgumentException.
     */
    private PropertyDescriptor getDescriptor(Class<? extends BaseModel> clazz, String fieldName) throws IntrospectionException {
        BeanInfo beanInfo = Introspector.getBeanInfo(clazz);
        for (PropertyDescriptor propertyDescriptor : beanInfo.getPropertyDescriptors()) {
            if (propertyDescriptor.getName().equals(fieldName)) {
                return propertyDescriptor;
            }
        }
        return null;
    }
}
