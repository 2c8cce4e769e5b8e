/*
 * Holds the changed fields that getDiff collects, one item per field with its name, old value o
 * and new value n. Lombok @Data supplies accessors, equals and hashCode.
 */
package com.synefen.flink.sql.udfs.valueTypes;

import java.util.ArrayList;
import java.util.Collection;

import lombok.Data;

@Data
public class DataDiffChangedValueType {

    public Collection<DiffChangedItemValueType> diffs;

    public DataDiffChangedValueType() {
        // Starting with an empty ArrayList lets add work at once and keeps items in insertion
        // order.
        this.diffs = new ArrayList<>();
    }

    public void add(String name, Object o, Object n) {
        this.diffs.add(new DiffChangedItemValueType(name, o, n));
    }

    @lombok.Data
    public static class DiffChangedItemValueType {
        public String name;
        public Object o;
        private Object n;

        public DiffChangedItemValueType() {

        }

        public DiffChangedItemValueType(String name, Object o, Object n) {
            this.name = name;
            this.o = o;
            this.n = n;
        }

    }
}
