/*
 * Pairs a brand with a model so that cache lookups ignore letter case. equals and hashCode both
 * work on the uppercased strings, so keys built from "Axis"/"m1065" and "AXIS"/"M1065" find the
 * same entry.
 */
package com.zenvalin.camera_sniffer_android_lib;

/**
 * Wrapper class that implements an equals and hashCode method so the models
 * work with a HashMap based caching system.
 */
public class ModelKey {

    public ModelKey(String aBrand, String aModel) {
        brand = aBrand;
        // A null model is stored as an empty string, so this constructor never leaves model null.
        model = aModel == null ? "" : aModel;
    }

    public String brand;
    public String model;

    @Override
    public boolean equals(Object o) {
        boolean equal = false;
        if(o != null && o instanceof ModelKey) {
            ModelKey k = (ModelKey) o;
            if(model == null) {
                equal = (k.model == null);
            } else if(model.toUpperCase().equals(k.model.toUpperCase())) {
                if(brand == null) {
                    equal = (k.brand == null);
                } else {
                    equal = (brand.toUpperCase().equals(k.brand.toUpperCase()));
                }
            }
        }
        return equal;
    }

    @Override
    public int hashCode() {
        // Mixes the model hash and then the brand hash with multiplier 31; a null field counts as
        // 0.
        int hash = 23;
        int prime = 31;
        int modelHash = model == null ? 0 : model.toUpperCase().hashCode();
        hash = hash * prime + modelHash;
        hash *= prime;
        return hash + (brand == null ? 0 : brand.toUpperCase().hashCode());
    }

}
