// Stand-in for the hot-fix tooling's marker class (not served by any registry): only its class literal is used.
package com.hack;

public class Hack {
}
