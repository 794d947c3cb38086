/*
 * Holds no state or behaviour; its only constructor does nothing.
 */
package com.valrirel.pysandroid.utilities;

public class JWTAuthentication {

  public JWTAuthentication() {
  }

}
