/*
 * Interface language choice; AUTO is the default and the fallback when the stored value is null.
 */
package org.example.particleoptimizer.config;

public enum UiLanguage {
    AUTO,
    EN_US,
    RU_RU
}
