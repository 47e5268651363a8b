/* Stand-in for the host platform: shows one row of a basic-data form. */
package kd.bos.base;

import kd.bos.bill.BillShowParameter;

public class BaseShowParameter extends BillShowParameter {
}
