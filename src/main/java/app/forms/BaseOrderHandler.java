/*
 * Empty abstract base that leaves every ImageListener method to its subclasses.
 */
package app.forms;

import app.push.ImageListener;

public abstract class BaseOrderHandler implements ImageListener {
}
