// Stand-in for Cloth Config's settings screen, not served here: keeps the categories and their entries,
// and its Save applies every entry, runs the saving runnable and returns to the parent screen.
package me.shedaniel.clothconfig2.gui;

import java.util.List;

import me.shedaniel.clothconfig2.api.AbstractConfigListEntry;
import me.shedaniel.clothconfig2.api.ConfigCategory;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_437;

public class ClothConfigScreen extends class_437 {
    private final class_437 parent;
    private final List<ConfigCategory> categories;
    private final Runnable savingRunnable;

    public ClothConfigScreen(class_437 parent, class_2561 title, List<ConfigCategory> categories, Runnable savingRunnable) {
        super(title);
        this.parent = parent;
        this.categories = categories;
        this.savingRunnable = savingRunnable;
    }

    public List<ConfigCategory> getCategories() {
        return categories;
    }

    public AbstractConfigListEntry<?> getEntry(String label) {
        for (ConfigCategory category : categories) {
            for (AbstractConfigListEntry<?> entry : category.getEntries()) {
                if (entry.getFieldName().getString().equals(label)) {
                    return entry;
                }
            }
        }
        throw new IllegalArgumentException("No entry labelled " + label);
    }

    /** The Save button. */
    public void saveAll() {
        // Every entry is saved with no error check. Cloth Config does not let Save run while any
        // entry shows an error.
        for (ConfigCategory category : categories) {
            for (AbstractConfigListEntry<?> entry : category.getEntries()) {
                entry.save();
            }
        }
        savingRunnable.run();
        class_310.method_1551().method_1507(parent);
    }
}
