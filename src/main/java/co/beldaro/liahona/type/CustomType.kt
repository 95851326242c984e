/*
 * Maps each GraphQL custom scalar name to the Java class Apollo uses for it: ID becomes String,
 * while UUID gets only Any.
 */
package co.beldaro.liahona.type

import com.apollographql.apollo.api.ScalarType

enum class CustomType : ScalarType {
    ID {
        override fun typeName(): String {
            return "ID"
        }

        override fun javaType(): Class<*> {
            return String::class.java
        }
    },
    UUID {
        override fun typeName(): String {
            return "UUID"
        }

        override fun javaType(): Class<*> {
            return Any::class.java
        }
    }
}
