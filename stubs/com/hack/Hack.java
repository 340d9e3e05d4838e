// Stand-in for the hot-fix tooling's marker class: only its class literal is used.
package com.hack;

public class Hack {
}
