// Stand-in for the DJI Mobile SDK: a hand-held product; the simulation never connects one.
package dji.sdk.products;

import dji.sdk.base.BaseProduct;

public class HandHeld extends BaseProduct {
}
