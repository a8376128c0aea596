// Stand-in for Cloth Config's config list entry, not served here: a label, a tooltip, a default and a
// current value that the host can set from text, and a save consumer.
package me.shedaniel.clothconfig2.api;

import java.util.function.Consumer;
import java.util.function.Function;

import net.minecraft.class_2561;

public class AbstractConfigListEntry<T> {
    private final class_2561 fieldName;
    private final class_2561[] tooltip;
    private final T defaultValue;
    private final Function<String, T> parser;
    private final Consumer<T> saveConsumer;
    private T value;

    AbstractConfigListEntry(class_2561 fieldName, class_2561[] tooltip, T defaultValue, T value,
                            Function<String, T> parser, Consumer<T> saveConsumer) {
        this.fieldName = fieldName;
        this.tooltip = tooltip;
        this.defaultValue = defaultValue;
        this.value = value;
        this.parser = parser;
        this.saveConsumer = saveConsumer;
    }

    public class_2561 getFieldName() {
        return fieldName;
    }

    public class_2561[] getTooltip() {
        return tooltip;
    }

    public T getDefaultValue() {
        return defaultValue;
    }

    public T getValue() {
        return value;
    }

    /** What a player types or picks: the field's own rules turn the text into its value. */
    public void setValue(String text) {
        // Unparsable text throws from the parser here, while Cloth Config keeps the text in the
        // field and shows an error on the entry.
        value = parser.apply(text.trim());
    }

    public void save() {
        if (saveConsumer != null) {
            saveConsumer.accept(value);
        }
    }
}
