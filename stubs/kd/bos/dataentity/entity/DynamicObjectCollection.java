/*
 * Stand-in for the platform's DynamicObjectCollection: the rows of a query or of an entry field.
 */
package kd.bos.dataentity.entity;

import java.util.ArrayList;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
}
