package org.zenterel.framework.core.hs;

import org.zenterel.framework.core.DData;

/**
 * A log record: named values in the order they were set.
 */
public class EData extends DData {
}
