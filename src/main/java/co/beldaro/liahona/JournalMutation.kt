/*
 * Defines a GraphQL mutation that creates a journal entry from post text and a user id, then maps
 * the nested result (entry, passage, verses) into Kotlin data classes. Variables are sent only for
 * inputs marked defined, next to the minified query text and the operation id. The parser passes
 * the root reader to Data, which builds CreateJournalEntry, then Passage, then each Verse. Each
 * nested class keeps a RESPONSE_FIELDS array that its invoke reads and its marshaller writes, in
 * the same index order. The marshallers turn the objects back into response fields.
 */
package co.beldaro.liahona

import co.beldaro.liahona.type.CustomType
import com.apollographql.apollo.api.Input
import com.apollographql.apollo.api.InputFieldMarshaller
import com.apollographql.apollo.api.Mutation
import com.apollographql.apollo.api.Operation
import com.apollographql.apollo.api.OperationName
import com.apollographql.apollo.api.Response
import com.apollographql.apollo.api.ResponseField
import com.apollographql.apollo.api.ResponseField.CustomTypeField
import com.apollographql.apollo.api.ResponseFieldMapper
import com.apollographql.apollo.api.ResponseFieldMarshaller
import com.apollographql.apollo.api.ResponseReader
import com.apollographql.apollo.api.internal.SimpleOperationResponseParser
import com.apollographql.apollo.internal.QueryDocumentMinifier
import com.apollographql.apollo.response.ScalarTypeAdapters
import okio.BufferedSource

/**
 * Input separates a value that is left out from one that is given as null, so a missing value and
 * an explicit null produce different requests.
 */
data class JournalMutation(
  val post: Input<String>,
  val userId: Input<String>
) : Mutation<JournalMutation.Data, JournalMutation.Data, Operation.Variables> {
  override fun queryDocument(): String = QUERY_DOCUMENT

  @Transient
  private val variables: Operation.Variables = object : Operation.Variables() {
    override fun valueMap(): Map<String, Any?> {
      // Only defined inputs become keys. For example, post defined as "hi" with userId undefined
      // gives the map {"post": "hi"}.
      val result = mutableMapOf<String, Any?>()
      if (post.defined) {
        result["post"] = post.value
      }
      if (userId.defined) {
        result["userId"] = userId.value
      }
      return result
    }

    // Writes the same keys under the same definedness checks as valueMap, so the two methods must
    // be changed together.
    override fun marshaller(): InputFieldMarshaller = InputFieldMarshaller { writer ->
      if (post.defined) {
        writer.writeString("post", post.value)
      }
      if (userId.defined) {
        writer.writeString("userId", userId.value)
      }
    }
  }

  override fun variables(): Operation.Variables = variables

  override fun name(): OperationName = OPERATION_NAME

  /**
   * This is the entry point of the parser: it receives the root reader and builds Data from it.
   */
  override fun responseFieldMapper(): ResponseFieldMapper<Data> = ResponseFieldMapper { Data(it) }

  override fun parse(source: BufferedSource, scalarTypeAdapters: ScalarTypeAdapters):
      Response<Data> = SimpleOperationResponseParser.parse(source, this, scalarTypeAdapters)

  /**
   * No custom scalar adapters are passed here, so the UUID id is read with the default set.
   */
  override fun parse(source: BufferedSource): Response<Data> = parse(source,
      ScalarTypeAdapters.DEFAULT)

  override fun operationId(): String = OPERATION_ID

  /**
   * The operation data and the wrapped data have the same type, so the value is passed through
   * unchanged.
   */
  override fun wrapData(data: Data?): Data? = data

  data class Verse(
    val __typename: String,
    val ref: String?,
    val text: String
  ) {
    fun marshaller(): ResponseFieldMarshaller = ResponseFieldMarshaller { writer ->
      writer.writeString(RESPONSE_FIELDS[0], this@Verse.__typename)
      writer.writeString(RESPONSE_FIELDS[1], this@Verse.ref)
      writer.writeString(RESPONSE_FIELDS[2], this@Verse.text)
    }

    companion object {
      /**
       * invoke and marshaller use these entries by position. Index 1 (ref) is the only nullable
       * one; __typename and text are required.
       */
      private val RESPONSE_FIELDS: Array<ResponseField> = arrayOf(ResponseField.forString("__typename",
          "__typename", null,false, null), ResponseField.forString("ref", "ref", null, true,
          null), ResponseField.forString("text", "text", null, false, null))

      operator fun invoke(reader: ResponseReader): Verse = Verse(
          reader.readString(RESPONSE_FIELDS[0]), reader.readString(RESPONSE_FIELDS[1]),
          reader.readString(RESPONSE_FIELDS[2]))
    }
  }

  data class Passage(
    val __typename: String,
    val ldsLink: String,
    val ref: String,
    val verses: List<Verse>?
  ) {
    fun marshaller(): ResponseFieldMarshaller = ResponseFieldMarshaller { writer ->
      writer.writeString(RESPONSE_FIELDS[0], this@Passage.__typename)
      writer.writeString(RESPONSE_FIELDS[1], this@Passage.ldsLink)
      writer.writeString(RESPONSE_FIELDS[2], this@Passage.ref)
      // Each verse is written as a nested object through its own marshaller.
      writer.writeList(RESPONSE_FIELDS[3], this@Passage.verses) { list, listItemWriter ->
        list?.forEach { listItemWriter.writeObject(it?.marshaller()) }
      }
    }

    companion object {
      /**
       * Index 1 has the response name ldsLink but the field name ref, matching the alias in the
       * query. Two entries therefore read the same field under different keys.
       */
      private val RESPONSE_FIELDS: Array<ResponseField> = arrayOf(ResponseField.forString("__typename",
          "__typename", null,false, null), ResponseField.forString("ldsLink", "ref", null,
          false, null), ResponseField.forString("ref", "ref", null, false, null),
          ResponseField.forList("verses", "verses", null, true, null))

      /**
       * The verse list is read item by item, and each item reader builds a Verse.
       */
      operator fun invoke(reader: ResponseReader): Passage = Passage(
          reader.readString(RESPONSE_FIELDS[0]), reader.readString(RESPONSE_FIELDS[1]),
          reader.readString(RESPONSE_FIELDS[2]), reader.readList(RESPONSE_FIELDS[3]) { listItemReader
          -> listItemReader.readObject<Verse> { reader -> Verse(reader) } })
    }
  }

  data class CreateJournalEntry(
    val __typename: String,
    val id: Any,
    val userId: String?,
    val passage: Passage?
  ) {
    fun marshaller(): ResponseFieldMarshaller = ResponseFieldMarshaller { writer ->
      writer.writeString(RESPONSE_FIELDS[0], this@CreateJournalEntry.__typename)
      // The id field is declared as a CustomType.UUID custom type, so the cast to CustomTypeField
      // is needed for writeCustom and readCustomType.
      writer.writeCustom(RESPONSE_FIELDS[1] as CustomTypeField, this@CreateJournalEntry.id)
      writer.writeString(RESPONSE_FIELDS[2], this@CreateJournalEntry.userId)
      writer.writeObject(RESPONSE_FIELDS[3], this@CreateJournalEntry.passage?.marshaller())
    }

    companion object {
      private val RESPONSE_FIELDS: Array<ResponseField> = arrayOf(ResponseField.forString("__typename",
          "__typename", null,false, null), ResponseField.forCustomType("id", "id", null,
          false, CustomType.UUID, null), ResponseField.forString("userId", "userId", null,
          true, null), ResponseField.forObject("passage", "passage", null,true, null))

      operator fun invoke(reader: ResponseReader): CreateJournalEntry = CreateJournalEntry(
          reader.readString(RESPONSE_FIELDS[0]),
          reader.readCustomType<Any>(RESPONSE_FIELDS[1] as CustomTypeField),
          reader.readString(RESPONSE_FIELDS[2]),
          reader.readObject<Passage>(RESPONSE_FIELDS[3]) { reader -> Passage(reader) })
    }
  }

  data class Data(
    val createJournalEntry: CreateJournalEntry?
  ) : Operation.Data {
    override fun marshaller(): ResponseFieldMarshaller = ResponseFieldMarshaller { writer ->
      writer.writeObject(RESPONSE_FIELDS[0], this@Data.createJournalEntry?.marshaller())
    }

    companion object {
      /**
       * The "Variable" argument entries name the operation variables post and userId, so these
       * arguments take their values from variables() when the field is resolved.
       */
      private val RESPONSE_FIELDS: Array<ResponseField> = arrayOf(ResponseField.forObject("createJournalEntry",
          "createJournalEntry", mapOf<String, Any>("text" to mapOf<String, String>("kind" to
          "Variable", "variableName" to "post"), "userId" to mapOf<String, String>("kind" to
          "Variable", "variableName" to "userId"), "bibles" to "[the-book-of-mormon]"),true,
          null))

      operator fun invoke(reader: ResponseReader): Data = Data(
          reader.readObject<CreateJournalEntry>(RESPONSE_FIELDS[0]) { reader ->
          CreateJournalEntry(reader) })
    }
  }

  companion object {
    const val OPERATION_ID: String =
        "44ccc55067c3666060326ef04af7aa8e84c0f434517c6557735d3362df6774c9"

    /**
     * trimMargin strips the leading "|" margins, and ${'$'} produces a literal dollar sign,
     * because a bare $ would start a Kotlin template. The selected fields must match the
     * RESPONSE_FIELDS arrays above.
     */
    val QUERY_DOCUMENT: String = QueryDocumentMinifier.minify(
        """
        |mutation JournalMutation(${'$'}post : String, ${'$'}userId: String) {
        |  createJournalEntry(text: ${'$'}post, userId: ${'$'}userId, bibles: ["the-book-of-mormon"]) {
        |    __typename
        |    id
        |    userId
        |    passage {
        |      __typename
        |      ldsLink: ref @passagePermalink
        |      ref
        |      verses {
        |        __typename
        |        ref
        |        text
        |      }
        |    }
        |  }
        |}
        """.trimMargin()
    )

    /**
     * The name returned here matches the operation name declared in QUERY_DOCUMENT.
     */
    val OPERATION_NAME: OperationName = object : OperationName {
      override fun name(): String = "JournalMutation"
    }
  }
}
