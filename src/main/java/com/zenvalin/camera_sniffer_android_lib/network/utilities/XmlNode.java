package com.zenvalin.camera_sniffer_android_lib.network.utilities;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.xml.sax.Attributes;

/**
 * A node is itself the list of its children, so list operations act on the children. Name, value
 * and attributes are kept alongside.
 */
public class XmlNode extends ArrayList<XmlNode> implements Parcelable, Serializable {
    private String name;
    private String value = null;
    private HashMap<String, String> attributes = new HashMap<String, String>();

    public XmlNode(String name){
        this.name = name;
    }

    /**
     * Makes a deep copy with children copied recursively. A null source gives a node with a null
     * name and no children.
     */
    public XmlNode(XmlNode value){
        if(value != null) {
            name = value.getName();
            attributes.putAll(value.getAttributes());
            this.value = value.getValue();

            for (XmlNode child : value) {
                this.add(child.copy());
            }
        }
    }

    public void readAttributes(Attributes attr){
        String localName;
        for(int index = 0, len = attr.getLength(); index<len; index++){
            // Uses the qualified name when present and otherwise the local name. For a repeated
            // name, the last value wins.
            if(attr.getQName(index).equals("")){
                localName = attr.getLocalName(index);
            } else {
                localName = attr.getQName(index);
            }

            this.attributes.put(localName, attr.getValue(index));
        }
    }

    public XmlNode copy(){
        return new XmlNode(this);
    }

    /**
     * Returns the first direct child with this name, or null. Grandchildren are not searched.
     */
    public XmlNode findChild(String name){

        XmlNode found = null;

        for(XmlNode node : this){
            if(node.getName().equals(name)){
                found = node;
                break;
            }
        }

        return found;
    }

    public String getValue(){
        return value;
    }

    public void setValue(String v){
        this.value = v;
    }

    public String getChildValue(String name){
        return getChildValueOrDefault(name, null);
    }

    /**
     * def is returned both when the child is missing and when the child has no text.
     */
    public String getChildValueOrDefault(String name, String def){
        XmlNode value = findChild(name);
        String out = null;
        if(value != null){
            out = value.getValue();
        }

        return (out != null ? out : def);
    }

    public Object clone(){
        return this.copy();
    }

    public String getName(){
        return name;
    }

    public ArrayList<XmlNode> findChildren(String name){

        ArrayList<XmlNode> out = new ArrayList<XmlNode>();

        for(XmlNode a : this){
            if(a.getName().equals(name)){
                out.add(a);
            }
        }

        return out;
    }

    public int describeContents(){
        return 0;
    }

    /**
     * Returns null both for a missing attribute and when the node has no attributes at all.
     */
    public String getAttribute(String attr){
        if(attributes != null && !attributes.isEmpty()) {
            return attributes.get(attr);
        } else {
            return null;
        }
    }

    public HashMap<String, String> getAttributes(){
        return attributes;
    }

    /**
     * Produces JSON-like text for logs. Values are not escaped.
     */
    public String toString(){

        StringBuilder str = new StringBuilder();

        str.append("{\"").append(name).append("\" : {");

        if(value != null && isEmpty()){
            str.append("\"value\" : \"").append(value).append("\"");
        } else {
            if (value != null) {
                str.append("\"value\" : \"").append(value).append("\", ");
            }
            str.append("\"children\" : [");
            int len = this.size();
            for (int i = 0; i < len; i++) {
                str.append(this.get(i).toString());
                if (i < len - 1) {
                    str.append(", ");
                }
            }
            str.append("]");
        }

        str.append("}");

        return str.toString();
    }

    // PARCELABLE

    public final static Creator<XmlNode> CREATOR = new Creator<XmlNode>(){
        @Override
        public XmlNode createFromParcel(Parcel parcel) {
            return new XmlNode(parcel);
        }

        @Override
        public XmlNode[] newArray(int size) {
            return new XmlNode[size];
        }

    };

    /**
     * Must mirror writeToParcel exactly: name, value, attribute bundle, then children.
     */
    public XmlNode(Parcel in) {
        super();
        name = in.readString();
        value = in.readString();
        Bundle bundle = in.readBundle(XmlNode.class.getClassLoader());

        for(String key : bundle.keySet()){
            attributes.put(key, bundle.getString(key));
        }

        in.readTypedList(this, XmlNode.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(name);
        parcel.writeString(this.value);
        Bundle bundle = new Bundle();
        for(Map.Entry<String, String> entry : attributes.entrySet()){
            bundle.putString(entry.getKey(), entry.getValue());
        }

        parcel.writeBundle(bundle);
        // Children are written recursively and read back through CREATOR.
        parcel.writeTypedList(this);
    }
}
