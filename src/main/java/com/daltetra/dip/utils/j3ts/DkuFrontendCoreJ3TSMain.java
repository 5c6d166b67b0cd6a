package com.daltetra.dip.utils.j3ts;

/**
 * Base of the programs that translate Java types to TypeScript for the frontend.
 */
public abstract class DkuFrontendCoreJ3TSMain extends AbstractJavaTranslateMain {
}
