package com.evritia.skedio.util;

/**
 * Alias for ViewTooltips
 */
public class ViewTooltipHelper extends ViewTooltips {

}
