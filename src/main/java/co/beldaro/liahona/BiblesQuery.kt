/*
 * Defines a GraphQL query with no variables that fetches every bible with its name, slug and
 * books, and turns the JSON response into Kotlin objects. On parse, SimpleOperationResponseParser
 * reads the source and calls responseFieldMapper, which builds Data; Data reads each bible object,
 * and each Bible reads its book objects. The marshallers go the other way and write the same
 * fields. Each class reads and writes by index into its own RESPONSE_FIELDS array, so those
 * indices must stay in step with the constructor order.
 */
package co.beldaro.liahona

import com.apollographql.apollo.api.Operation
import com.apollographql.apollo.api.OperationName
import com.apollographql.apollo.api.Query
import com.apollographql.apollo.api.Response
import com.apollographql.apollo.api.ResponseField
import com.apollographql.apollo.api.ResponseFieldMapper
import com.apollographql.apollo.api.ResponseFieldMarshaller
import com.apollographql.apollo.api.ResponseReader
import com.apollographql.apollo.api.ResponseWriter
import com.apollographql.apollo.api.internal.SimpleOperationResponseParser
import com.apollographql.apollo.internal.QueryDocumentMinifier
import com.apollographql.apollo.response.ScalarTypeAdapters

import okio.BufferedSource

class BiblesQuery : Query<BiblesQuery.Data, BiblesQuery.Data, Operation.Variables> {
    override fun operationId() = OPERATION_ID

    override fun queryDocument() = QUERY_DOCUMENT

    override fun variables() = Operation.EMPTY_VARIABLES

    override fun name() = OPERATION_NAME

    /**
     * The parser calls this for the root of the response; it delegates to the Data companion's
     * invoke.
     */
    override fun responseFieldMapper() = object : ResponseFieldMapper<Data> {
        override fun map(responseReader: ResponseReader) = Data(responseReader)
    }

    /**
     * The query's data type and its wrapped type are both Data, so the value is returned
     * unchanged.
     */
    override fun wrapData(data: Data) = data

    override fun parse(source: BufferedSource, scalarTypeAdapters: ScalarTypeAdapters):
            Response<Data> = SimpleOperationResponseParser.parse(source, this, scalarTypeAdapters)

    /**
     * Falls back to the default scalar adapters; the query uses only strings and lists.
     */
    override fun parse(source: BufferedSource): Response<Data> = parse(source,
            ScalarTypeAdapters.DEFAULT)

    /**
     * Holds one selected book; only slug may be null.
     */
    data class Book(
            val __typename: String,
            val name: String,
            val refName: String,
            val slug: String?
    ) {
        // Writes the fields in RESPONSE_FIELDS order, so index 3 holds slug and may receive null.
        fun marshaller() = ResponseFieldMarshaller { writer ->
            writer.writeString(RESPONSE_FIELDS[0], __typename)
            writer.writeString(RESPONSE_FIELDS[1], name)
            writer.writeString(RESPONSE_FIELDS[2], refName)
            writer.writeString(RESPONSE_FIELDS[3], slug)
        }

        companion object {
            /**
             * The fourth argument marks a field as optional, so true here lets slug be absent or
             * null while the other three are required.
             */
            private val RESPONSE_FIELDS = arrayOf(
              ResponseField.forString("__typename", "__typename", null, false, null),
              ResponseField.forString("name", "name", null, false, null),
              ResponseField.forString("refName", "refName", null, false, null),
              ResponseField.forString("slug", "slug", null, true, null)
            )

            /**
             * Reads the fields in the same index order as the constructor parameters, so index 0
             * fills __typename and index 3 fills slug.
             */
            operator fun invoke(reader: ResponseReader) = reader.run {
                Book(
                        readString(RESPONSE_FIELDS[0]),
                        readString(RESPONSE_FIELDS[1]),
                        readString(RESPONSE_FIELDS[2]),
                        readString(RESPONSE_FIELDS[3])
                )
            }
        }
    }

    /**
     * Holds one selected bible; both slug and the books list may be null.
     */
    data class Bible(
            val __typename: String,
            val name: String,
            val slug: String?,
            val books: List<Book?>?
    ) {
        fun marshaller() = ResponseFieldMarshaller { writer ->
            writer.writeString(RESPONSE_FIELDS[0], __typename)
            writer.writeString(RESPONSE_FIELDS[1], name)
            writer.writeString(RESPONSE_FIELDS[2], slug)
            writer.writeList(RESPONSE_FIELDS[3], books, object : ResponseWriter.ListWriter<Book?> {
                override fun write(list: List<Book?>?, listItemWriter: ResponseWriter.ListItemWriter) {
                    // A null list leaves the lambda with no items to write, and a null book is
                    // passed on as a null object.
                    list?.forEach { listItemWriter.writeObject(it?.marshaller()) }
                }
            })
        }

        companion object {
            private val RESPONSE_FIELDS = arrayOf(
              ResponseField.forString("__typename", "__typename", null, false, null),
              ResponseField.forString("name", "name", null, false, null),
              ResponseField.forString("slug", "slug", null, true, null),
              ResponseField.forList("books", "books", null, true, null)
            )

            /**
             * Builds the nested books by reading each list item as an object and handing its
             * reader to Book.
             */
            operator fun invoke(reader: ResponseReader) = reader.run {
                Bible(
                        readString(RESPONSE_FIELDS[0]),
                        readString(RESPONSE_FIELDS[1]),
                        readString(RESPONSE_FIELDS[2]),
                        readList<Book?>(RESPONSE_FIELDS[3]) {
                            // The list element may be null, which is why the list is typed
                            // List<Book?>.
                            it.readObject<Book> { reader ->
                                Book(reader)
                            }
                        }
                )
            }
        }
    }

    /**
     * Root result of the query; bibles may be null, and so may any entry in it.
     */
    data class Data(val bibles: List<Bible?>?) : Operation.Data {
        override fun marshaller() = ResponseFieldMarshaller { writer ->
            writer.writeList(RESPONSE_FIELDS[0], bibles, object : ResponseWriter.ListWriter<Bible?> {
                override fun write(list: List<Bible?>?, listItemWriter: ResponseWriter.ListItemWriter) {
                    list?.forEach { listItemWriter.writeObject(it?.marshaller()) }
                }
            })
        }

        companion object {
            private val RESPONSE_FIELDS = arrayOf(
                    ResponseField.forList("bibles", "bibles", null, true, null)
            )

            /**
             * Reads the single bibles list field and builds each entry through the Bible
             * companion.
             */
            operator fun invoke(reader: ResponseReader) = reader.run {
                Data(readList<Bible?>(RESPONSE_FIELDS[0]) {
                    it.readObject<Bible> { reader ->
                        Bible(reader)
                    }
                })
            }
        }
    }

    companion object {
        /**
         * Minified once when the companion loads; its selection set must match the fields listed
         * in the RESPONSE_FIELDS arrays.
         */
        val QUERY_DOCUMENT = QueryDocumentMinifier.minify(
                """
    |query BiblesQuery {
    |  bibles {
    |    __typename
    |    name
    |    slug
    |    books {
    |      __typename
    |      name
    |      refName
    |      slug
    |    }
    |  }
    |}
    """.trimMargin()
        )

        /**
         * operationId() returns this constant unchanged.
         */
        const val OPERATION_ID = "311fe8953264b4b278ebe05412bdb9afede4b11a5e94510ffb7b7bd7a7ced0f3"

        /**
         * name() returns this object, whose name matches the operation name in QUERY_DOCUMENT.
         */
        val OPERATION_NAME = object : OperationName {
            override fun name() = "BiblesQuery"
        }
    }
}
