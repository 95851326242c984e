// Stand-in for the Realm database library (io.realm): case handling of string queries.
package io.realm;

public enum Case {
    SENSITIVE, INSENSITIVE
}
