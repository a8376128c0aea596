// Stand-in for Cloth Config's ConfigEntryBuilder and its field builders, not served here: toggles, int
// fields kept within their bounds, and enum selectors.
package me.shedaniel.clothconfig2.api;

import java.util.function.Consumer;
import java.util.function.Function;

import net.minecraft.class_2561;

public class ConfigEntryBuilder {
    public BooleanToggleBuilder startBooleanToggle(class_2561 label, boolean value) {
        return new BooleanToggleBuilder(label, value);
    }

    public IntFieldBuilder startIntField(class_2561 label, int value) {
        return new IntFieldBuilder(label, value);
    }

    public <T extends Enum<T>> EnumSelectorBuilder<T> startEnumSelector(class_2561 label, Class<T> enumClass, T value) {
        return new EnumSelectorBuilder<>(label, enumClass, value);
    }

    public abstract static class FieldBuilder<T> {
        private final class_2561 label;
        private final T value;
        private class_2561[] tooltip = new class_2561[0];
        private Consumer<T> saveConsumer;
        T defaultValue;

        FieldBuilder(class_2561 label, T value) {
            this.label = label;
            this.value = value;
            this.defaultValue = value;
        }

        public FieldBuilder<T> setSaveConsumer(Consumer<T> saveConsumer) {
            this.saveConsumer = saveConsumer;
            return this;
        }

        public FieldBuilder<T> setTooltip(class_2561... tooltip) {
            this.tooltip = tooltip;
            return this;
        }

        public AbstractConfigListEntry<T> build() {
            return new AbstractConfigListEntry<>(label, tooltip, defaultValue, value, parser(), saveConsumer);
        }

        abstract Function<String, T> parser();
    }

    public static class BooleanToggleBuilder extends FieldBuilder<Boolean> {
        BooleanToggleBuilder(class_2561 label, boolean value) {
            super(label, value);
        }

        public BooleanToggleBuilder setDefaultValue(boolean defaultValue) {
            this.defaultValue = defaultValue;
            return this;
        }

        @Override
        Function<String, Boolean> parser() {
            return Boolean::parseBoolean;
        }
    }

    public static class IntFieldBuilder extends FieldBuilder<Integer> {
        private int min = Integer.MIN_VALUE;
        private int max = Integer.MAX_VALUE;

        IntFieldBuilder(class_2561 label, int value) {
            super(label, value);
        }

        public IntFieldBuilder setDefaultValue(int defaultValue) {
            this.defaultValue = defaultValue;
            return this;
        }

        public IntFieldBuilder setMin(int min) {
            this.min = min;
            return this;
        }

        public IntFieldBuilder setMax(int max) {
            this.max = max;
            return this;
        }

        @Override
        Function<String, Integer> parser() {
            final int low = min;
            final int high = max;
            // Typed values are clamped into [min, max] here, so 5000 with a max of 4096 saves as
            // 4096. Cloth Config instead marks an out-of-range number as an error and does not
            // save it.
            return text -> Math.max(low, Math.min(high, Integer.parseInt(text)));
        }
    }

    public static class EnumSelectorBuilder<T extends Enum<T>> extends FieldBuilder<T> {
        private final Class<T> enumClass;

        EnumSelectorBuilder(class_2561 label, Class<T> enumClass, T value) {
            super(label, value);
            this.enumClass = enumClass;
        }

        public EnumSelectorBuilder<T> setDefaultValue(T defaultValue) {
            this.defaultValue = defaultValue;
            return this;
        }

        @Override
        Function<String, T> parser() {
            return text -> Enum.valueOf(enumClass, text);
        }
    }
}
