/*
 * Empty Serializable base so model subclasses can be serialized.
 */
package app.base;

import java.io.Serializable;

public abstract class BaseModel2 implements Serializable {


}
