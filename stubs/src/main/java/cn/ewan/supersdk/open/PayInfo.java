/*
 * Stand-in for the channel SDK (a sign-in and billing service that cannot be had here): the order
 * the game script's pay JSON is bound onto. The stand-in bills nothing, so it reads no field.
 */
package cn.ewan.supersdk.open;

public class PayInfo {
}
