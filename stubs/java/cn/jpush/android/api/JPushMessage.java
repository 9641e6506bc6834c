// Stand-in for the JPush client, written for this project: the type of an alias/tag result, which
// this app never asks for.
package cn.jpush.android.api;

public class JPushMessage {
}
