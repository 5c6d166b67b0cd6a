package com.daltetra.dip.futures;

import java.util.ArrayList;

/**
 * A copy of a task's progress stack taken at one moment, the innermost state last.
 */
public class FutureProgressStateSnapshot extends ArrayList<FutureProgressState> {
}
