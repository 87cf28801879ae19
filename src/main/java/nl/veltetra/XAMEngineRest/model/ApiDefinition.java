/*
 * JPA entity holding one row of the xam_api_def table: an id, a parent id, a name, a description,
 * five context ids (list, read, add, edit, base), an address type and id, and an override
 * operation. The persistence provider reads and writes the annotated fields directly, and the
 * getters and setters expose them one to one with no checks or conversion.
 */
package nl.veltetra.XAMEngineRest.model;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * Each instance corresponds to one row of xam_api_def, and each annotated field maps to the column
 * named in its annotation.
 */
@Entity @Table(name="xam_api_def")
public class ApiDefinition
{
    /**
     * There is no generation annotation, so the caller must assign this key before persisting. A
     * new object that is never given an id keeps the primitive default of 0.
     */
    @Id @Column(name="api_def_id")
    private int id;

    @Column(name="parent_id")
    private int parentId;

    @Column(name="name")
    private String name;

    @Column(name="description")
    private String description;

    /**
     * The four context ids from here through editContextId, and baseContextId after them, start at
     * 0 on objects built with new. When the provider loads a row, it overwrites these defaults
     * with the stored column values.
     */
    @Column(name="list_context_id")
    private int listContextId = 0;

    @Column(name="read_context_id")
    private int readContextId = 0;

    @Column(name="add_context_id")
    private int addContextId = 0;

    @Column(name="edit_context_id")
    private int editContextId = 0;

    @Column(name="base_context_id")
    private int baseContextId = 0;

    @Column(name="xam_address_type")
    private String xamAddressType;

    private String xamAddressId;

    @Column(name="override_operation")
    private String overrideOperation;

    public int getId()
    {
        return id;
    }
    public void setId(int pId)
    {
        this.id = pId;
    }

    public int getParentId()
    {
        return parentId;
    }
    public void setParentId(int pParentId)
    {
        this.parentId = pParentId;
    }

    public String getName()
    {
        return name;
    }
    public void setName(String pName)
    {
        this.name = pName;
    }

    public String getDescription()
    {
        return description;
    }
    public void setDescription(String pDescription)
    {
        this.description = pDescription;
    }

    public int getListContextId()
    {
        return listContextId;
    }
    public void setListContextId(int pListContextId)
    {
        this.listContextId = pListContextId;
    }

    public int getReadContextId()
    {
        return readContextId;
    }
    public void setReadContextId(int pReadContextId)
    {
        this.readContextId = pReadContextId;
    }

    public int getAddContextId()
    {
        return addContextId;
    }
    public void setAddContextId(int pAddContextId)
    {
        this.addContextId = pAddContextId;
    }

    public int getEditContextId()
    {
        return editContextId;
    }
    public void setEditContextId(int pEditContextId)
    {
        this.editContextId = pEditContextId;
    }

    public String getXamAddressType()
    {
        return xamAddressType;
    }
    public void setXamAddressType(String pXamAddressType)
    {
        this.xamAddressType = pXamAddressType;
    }

    public String getXamAddressId()
    {
        return xamAddressId;
    }
    public void setXamAddressId(String pXamAddressId)
    {
        this.xamAddressId = pXamAddressId;
    }

    public int getBaseContextId()
    {
        return baseContextId;
    }
    public void setBaseContextId(int pBaseContextId)
    {
        this.baseContextId = pBaseContextId;
    }

    public String getOverrideOperation()
    {
        return overrideOperation;
    }
    public void setOverrideOperation(String pOverrideOperation)
    {
        this.overrideOperation = pOverrideOperation;
    }

    @Override
    public String toString()
    {
        // Concatenates the fields for logging. A null String field prints as the text null rather
        // than throwing an exception.
        return "ApiDefinition [id=" + id + ", parentId=" + parentId + ", name=" + name + ", description=" + description + ", listContextId=" + listContextId + ", readContextId=" + readContextId + ", addContextId=" + addContextId
                + ", editContextId=" + editContextId + ", baseContextId=" + baseContextId + ", xamAddressType=" + xamAddressType + ", xamAddressId=" + xamAddressId + "]";
    }


}
