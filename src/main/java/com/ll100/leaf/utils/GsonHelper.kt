/*
 * Holds the app-wide Gson setup: snake_case field names, custom adapters for dates, numbers and
 * fractions, per-enum alias or fallback rules, and six polymorphic factories keyed on a
 * discriminator field. Every parse and serialize call goes through getGson(), which assembles a
 * new Gson from the shared factory objects each time. The fromJson and toJson variants are thin
 * entry points over that one configuration.
 */
package com.ll100.leaf.utils

import com.google.gson.FieldNamingPolicy
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.typeadapters.RuntimeTypeAdapterFactory
import com.ll100.leaf.model.AnswerState
import com.ll100.leaf.model.ContentNode
import com.ll100.leaf.model.DefaultLevel
import com.ll100.leaf.model.EmptyModel
import com.ll100.leaf.model.EmptyWrapper
import com.ll100.leaf.model.ExamType
import com.ll100.leaf.model.GoldTier
import com.ll100.leaf.model.GroupNode
import com.ll100.leaf.model.HardLevel
import com.ll100.leaf.model.ImageElement
import com.ll100.leaf.model.Courseware2
import com.ll100.leaf.model.MediaBlock
import com.ll100.leaf.model.MediaBlockWithEvents
import com.ll100.leaf.model.MediaCourseware
import com.ll100.leaf.model.MediaType2
import com.ll100.leaf.model.Member
import com.ll100.leaf.model.Paper
import com.ll100.leaf.model.ParagraphNode
import com.ll100.leaf.model.Passage
import com.ll100.leaf.model.ProcessingState
import com.ll100.leaf.model.QuestionKind
import com.ll100.leaf.model.RevisionStatus
import com.ll100.leaf.model.ScoreType
import com.ll100.leaf.model.SectionNode
import com.ll100.leaf.model.SilverTier
import com.ll100.leaf.model.SimpleText
import com.ll100.leaf.model.SpeechText
import com.ll100.leaf.model.TextElement
import com.ll100.leaf.model.TextNode
import com.ll100.leaf.model.User2
import com.ll100.leaf.model2.CoursewareContent
import com.ll100.leaf.model2.Courseware
import com.ll100.leaf.model2.MediaItem
import com.ll100.leaf.model2.MemberInfo
import com.ll100.leaf.model2.QuestionType
import com.ll100.leaf.model2.ScoreKind
import com.ll100.leaf.model2.Standard
import com.ll100.leaf.model2.BlockType
import com.ll100.leaf.model2.Teacher
import com.ll100.leaf.model2.User

import java.lang.reflect.Type
import java.math.BigDecimal
import java.util.Date

import org.apache.commons.math3.fraction.BigFraction

object GsonHelper {
    /**
     * When reading a User, the "type" field picks the subclass: "Student" becomes MemberInfo and
     * "Teacher" becomes Teacher. When writing, the label is emitted back into "type".
     */
    private val userTypeFactory: RuntimeTypeAdapterFactory<User> = RuntimeTypeAdapterFactory.of(User::class.java, "type")
        .registerSubtype(MemberInfo::class.java, "Student")
        .registerSubtype(Teacher::class.java, "Teacher")

    /**
     * Uses the same "Student" and "Teacher" labels as userTypeFactory, but for the User2
     * hierarchy. Labels only need to be unique within one factory.
     */
    private val questionTypeFactory: RuntimeTypeAdapterFactory<User2> = RuntimeTypeAdapterFactory.of(User2::class.java, "type")
        .registerSubtype(Member::class.java, "Student")
        .registerSubtype(EmptyWrapper::class.java, "Teacher")

    /**
     * Inline content is keyed by its "node" field using tag-like names. For example,
     * {"node":"image"} reads as ImageElement.
     */
    private val nodeTypeFactory: RuntimeTypeAdapterFactory<TextElement> = RuntimeTypeAdapterFactory.of(TextElement::class.java, "node")
        .registerSubtype(TextNode::class.java, "span")
        .registerSubtype(ImageElement::class.java, "image")
        .registerSubtype(SimpleText::class.java, "input")
        .registerSubtype(ParagraphNode::class.java, "input-group")

    /**
     * Block-level content is also keyed by "node". Tags from "div" to "hr" each map to one
     * ContentNode subclass.
     */
    private val elementTypeFactory: RuntimeTypeAdapterFactory<ContentNode> = RuntimeTypeAdapterFactory.of(ContentNode::class.java, "node")
        .registerSubtype(GroupNode::class.java, "div")
        .registerSubtype(EmptyModel::class.java, "p")
        .registerSubtype(DefaultLevel::class.java, "h1")
        .registerSubtype(SilverTier::class.java, "h2")
        .registerSubtype(GoldTier::class.java, "h3")
        .registerSubtype(HardLevel::class.java, "h4")
        .registerSubtype(SectionNode::class.java, "details")
        .registerSubtype(Passage::class.java, "hr")

    /**
     * The model2 Courseware hierarchy uses snake_case labels, for example "test_paper" for the
     * model2 Paper.
     */
    private val modelTypeFactory: RuntimeTypeAdapterFactory<Courseware> = RuntimeTypeAdapterFactory.of(Courseware::class.java, "type")
        .registerSubtype(com.ll100.leaf.model2.Paper::class.java, "test_paper")
        .registerSubtype(CoursewareContent::class.java, "listen_text")
        .registerSubtype(com.ll100.leaf.model2.MediaBlock::class.java, "reference")
        .registerSubtype(MediaItem::class.java, "repeat_text")
        .registerSubtype(com.ll100.leaf.model2.SpeechText::class.java, "speech_text")

    /**
     * The model Courseware2 hierarchy uses CamelCase labels. Its Paper, MediaBlock and SpeechText
     * come from the model package, while the factory above uses the fully qualified model2 classes
     * of the same names.
     */
    private val paperTypeFactory: RuntimeTypeAdapterFactory<Courseware2> = RuntimeTypeAdapterFactory.of(Courseware2::class.java, "type")
        .registerSubtype(Paper::class.java, "TestPaper")
        .registerSubtype(MediaCourseware::class.java, "ListenText")
        .registerSubtype(MediaBlock::class.java, "Reference")
        .registerSubtype(MediaBlockWithEvents::class.java, "RepeatText")
        .registerSubtype(SpeechText::class.java, "SpeechText")

    /**
     * T is not checked against type. A mismatch surfaces as a ClassCastException where the caller
     * uses the result.
     */
    fun <T> fromJson2(
        json: String,
        type: Type
    ): T {
        return getGson().fromJson(json, type)
    }

    // The object itself, for callers that reach it as GsonHelper.instance.
    val instance: GsonHelper get() = this

    // Class overloads, so the result type is inferred from the class argument.
    fun <T> fromJson2(json: String, klass: Class<T>): T = getGson().fromJson(json, klass)

    /**
     * Same behavior as fromJson2. Kept as alternate names for the same entry points.
     */
    fun <T> fromJson(json: String, klass: Class<T>): T = fromJson2(json, klass)

    fun <T> fromJson(json: String, type: Type): T = fromJson2(json, type)

    fun getGson(): Gson {
        // Builds a new Gson on every call, so each conversion pays the setup cost but shares no
        // Gson instance. The naming policy maps a field like createdAt to created_at. Enums
        // registered without options fall back to default Gson parsing inside GsonEnumAdapter.
        // Pretty printing makes every toJson result multi-line and indented.
        return GsonBuilder()
            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
            .registerTypeAdapter(Date::class.java, IsoDateAdapter())
            .registerTypeAdapter(BigDecimal::class.java, BigDecimalAdapter())
            .registerTypeAdapter(BigFraction::class.java, BigFractionAdapter())
            .registerTypeAdapter(ScoreKind::class.java, GsonEnumAdapter(fallbackDeserializer = ScoreKind.score))
            .registerTypeAdapter(QuestionType::class.java, GsonEnumAdapter(gsonEnumMap = hashMapOf("text" to QuestionType.textarea)))
            .registerTypeAdapter(AnswerState::class.java, GsonEnumAdapter(fallbackDeserializer = AnswerState.processed))
            .registerTypeAdapter(ExamType::class.java, GsonEnumAdapter<ExamType>())
            .registerTypeAdapter(BlockType::class.java, GsonEnumAdapter(gsonEnumMap = hashMapOf("content" to BlockType.suite)))
            .registerTypeAdapter(Standard::class.java, GsonEnumAdapter(fallbackDeserializer = Standard.percent))
            .registerTypeAdapter(ScoreType::class.java, GsonEnumAdapter(fallbackDeserializer = ScoreType.percent))
            .registerTypeAdapter(ProcessingState::class.java, GsonEnumAdapter<ProcessingState>())
            .registerTypeAdapter(QuestionKind::class.java, GsonEnumAdapter(fallbackDeserializer = QuestionKind.normal))
            .registerTypeAdapter(MediaType2::class.java, GsonEnumAdapter<MediaType2>())
            .registerTypeAdapter(RevisionStatus::class.java, GsonEnumAdapter<RevisionStatus>())
            .registerTypeAdapterFactory(userTypeFactory)
            .registerTypeAdapterFactory(questionTypeFactory)
            .registerTypeAdapterFactory(nodeTypeFactory)
            .registerTypeAdapterFactory(elementTypeFactory)
            .registerTypeAdapterFactory(modelTypeFactory)
            .registerTypeAdapterFactory(paperTypeFactory)
            .setPrettyPrinting()
            .create()
    }

    /**
     * Serializes using the object's runtime class, so generic type information is not available
     * here.
     */
    fun <T> toJson2(obj: T): String {
        val json: String = getGson().toJson(obj)
        return json
    }

    fun <T> toJsonWithType(
        obj: T,
        type: Type
    ): String {
        // The explicit type is what a generic value such as a List of a model class needs to be
        // written with its element type.
        val json: String = getGson().toJson(obj, type)
        return json
    }
}
