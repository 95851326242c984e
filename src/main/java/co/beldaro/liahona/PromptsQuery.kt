/*
 * Defines a GraphQL query with no variables that asks the server for the prompts of the "liahona"
 * project and turns the reply into typed objects. parse hands the raw response to Apollo's
 * SimpleOperationResponseParser. That parser calls responseFieldMapper to build Data, and Data
 * builds each Prompt from its list item. The marshaller methods walk the same fields in the same
 * order to write the objects back out. Both directions index into the RESPONSE_FIELDS arrays, so
 * their order and the query text must agree.
 */
package co.beldaro.liahona

import co.beldaro.liahona.type.CustomType
import com.apollographql.apollo.api.Operation
import com.apollographql.apollo.api.OperationName
import com.apollographql.apollo.api.Query
import com.apollographql.apollo.api.ResponseField
import com.apollographql.apollo.api.ResponseFieldMapper
import com.apollographql.apollo.api.ResponseFieldMarshaller
import com.apollographql.apollo.api.ResponseReader
import com.apollographql.apollo.api.internal.SimpleOperationResponseParser
import com.apollographql.apollo.internal.QueryDocumentMinifier
import com.apollographql.apollo.response.ScalarTypeAdapters
import java.io.IOException
import okio.BufferedSource

/**
 * Fetches the prompts of the liahona project
 */
class PromptsQuery : Query<PromptsQuery.Data, PromptsQuery.Data, Operation.Variables> {
  override fun operationId(): String {
    return OPERATION_ID
  }

  override fun queryDocument(): String {
    return QUERY_DOCUMENT
  }

  override fun variables(): Operation.Variables {
    return Operation.EMPTY_VARIABLES
  }

  override fun wrapData(data: Data?): Data? {
    return data
  }

  override fun responseFieldMapper(): ResponseFieldMapper<Data> {
    // Each call builds a new Data from the given reader through the companion's invoke operator.
    return ResponseFieldMapper { responseReader: com.apollographql.apollo.api.ResponseReader -> Data(responseReader) }
  }

  @Throws(IOException::class)
  override fun parse(source: BufferedSource, scalarTypeAdapters: ScalarTypeAdapters):
      com.apollographql.apollo.api.Response<Data> {
    // Delegates to Apollo's generic parser, which uses this operation's responseFieldMapper to
    // build Data from the response body.
    return SimpleOperationResponseParser.parse(source, this, scalarTypeAdapters)
  }

  @Throws(IOException::class)
  override fun parse(source: BufferedSource): com.apollographql.apollo.api.Response<Data> {
    // Uses the default scalar adapters, so the custom ID field is converted by whatever
    // ScalarTypeAdapters.DEFAULT provides.
    return parse(source, ScalarTypeAdapters.DEFAULT)
  }

  override fun name(): OperationName = OPERATION_NAME

  data class Prompt(val __typename: String, val text: String, val id: String) {

    companion object {
      operator fun invoke(reader: ResponseReader): Prompt {
        // Fields are read by index, so indices 0 to 2 must follow the order of RESPONSE_FIELDS
        // below.
        val __typename = reader.readString(Prompt.RESPONSE_FIELDS[0])
        val text = reader.readString(Prompt.RESPONSE_FIELDS[1])
        // id is declared as the ID custom scalar, so it is read through readCustomType, which
        // takes the field only as a CustomTypeField.
        val id = reader.readCustomType<String>(Prompt.RESPONSE_FIELDS[2] as ResponseField.CustomTypeField)

        return Prompt(__typename, text, id)
      }

      /**
       * All three fields are non-optional (the fourth argument is false), matching the non-null
       * properties of Prompt.
       */
      private val RESPONSE_FIELDS: Array<ResponseField> = arrayOf(ResponseField.forString("__typename", "__typename", null, false, null),
          ResponseField.forString("text", "text", null, false, null),
          ResponseField.forCustomType("id", "id", null, false, CustomType.ID, null))
    }

    fun marshaller(): ResponseFieldMarshaller {
      return ResponseFieldMarshaller { writer ->
        writer.writeString(Prompt.RESPONSE_FIELDS[0], this.__typename)
        writer.writeString(Prompt.RESPONSE_FIELDS[1], this.text)
        writer.writeCustom(Prompt.RESPONSE_FIELDS[2] as ResponseField.CustomTypeField,
                this.id)
      }
    }
  }

  data class Data(val prompts: List<Prompt?>?) : Operation.Data {
    companion object {
      private val RESPONSE_FIELDS: Array<ResponseField>
      operator fun invoke(reader: com.apollographql.apollo.api.ResponseReader): Data {
        return Data(reader.readList(RESPONSE_FIELDS[0])
        { listItemReader ->
          listItemReader.readObject<Prompt> { reader -> Prompt(reader) }
        }
        )
      }

      init {
        // The project argument repeats the one written into the query text.
        RESPONSE_FIELDS = arrayOf(ResponseField.forList("prompts", "prompts", mapOf<String, Any>(
            "project" to "liahona"
        ), true, null))
      }
    }

    override fun marshaller(): ResponseFieldMarshaller {
      return ResponseFieldMarshaller { writer ->
        writer.writeList(Companion.RESPONSE_FIELDS[0], this.prompts) { items, listItemWriter ->
          items?.forEach { prompt ->
            listItemWriter.writeObject(prompt?.marshaller())
          }
        }
      }
    }
  }

  companion object {
    const val OPERATION_ID: String = "faa1bef1abf54673e000e768707ff6cf8592301c4a8311240c050b9b8645dcad"
    /**
     * The minified text must name the same fields and argument as the RESPONSE_FIELDS arrays, or
     * the readers will miss values.
     */
    val QUERY_DOCUMENT: String = QueryDocumentMinifier.minify(
        "query PromptsQuery {\n" +
            "  prompts(project: \"liahona\") {\n" +
            "    __typename\n" +
            "    text\n" +
            "    id\n" +
            "  }\n" +
            "}")

    val OPERATION_NAME: OperationName = object : OperationName {
      override fun name(): String {
        return "PromptsQuery"
      }
    }
  }
}
