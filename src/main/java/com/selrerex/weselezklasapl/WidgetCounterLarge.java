/*
 * Separate widget provider that inherits all behaviour from WidgetCounterBase unchanged.
 */
package com.selrerex.weselezklasapl;

public class WidgetCounterLarge extends WidgetCounterBase {
}
