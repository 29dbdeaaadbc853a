package com.ll100.leaf.utils

import com.google.gson.FieldNamingPolicy
import com.google.gson.Gson
import com.google.gson.GsonBuilder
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
import com.ll100.leaf.data.model.MediaBlock
import com.ll100.leaf.model.MediaBlockWithEvents
import com.ll100.leaf.model.MediaCourseware
import com.ll100.leaf.model.MediaType2
import com.ll100.leaf.model.Member
import com.ll100.leaf.data.model.Paper
import com.ll100.leaf.model.ParagraphNode
import com.ll100.leaf.model.Passage
import com.ll100.leaf.model.ProcessingState
import com.ll100.leaf.model.QuestionKind
import com.ll100.leaf.model.RevisionStatus
import com.ll100.leaf.model.ScoreType
import com.ll100.leaf.model.SectionNode
import com.ll100.leaf.model.SilverTier
import com.ll100.leaf.model.SimpleText
import com.ll100.leaf.data.model.SpeechText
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
     * Picks the User subclass from the "type" field: "Student" or "Teacher".
     */
    private val userTypeFactory: j.a_2<User> = j.a_2.d(User::class.java, "type")
        .e(MemberInfo::class.java, "Student")
        .e(Teacher::class.java, "Teacher")

    /**
     * Uses the same "Student" and "Teacher" labels as the User factory but for the User2
     * hierarchy, keyed by the declared base type.
     */
    private val questionTypeFactory: j.a_2<User2> = j.a_2.d(User2::class.java, "type")
        .e(Member::class.java, "Student")
        .e(EmptyWrapper::class.java, "Teacher")

    /**
     * Inline content elements are chosen by their "node" field, which holds HTML-like tag names.
     */
    private val nodeTypeFactory: j.a_2<TextElement> = j.a_2.d(TextElement::class.java, "node")
        .e(TextNode::class.java, "span")
        .e(ImageElement::class.java, "image")
        .e(SimpleText::class.java, "input")
        .e(ParagraphNode::class.java, "input-group")

    /**
     * Block-level content nodes, also keyed by "node", with tag names from div to hr.
     */
    private val elementTypeFactory: j.a_2<ContentNode> = j.a_2.d(ContentNode::class.java, "node")
        .e(GroupNode::class.java, "div")
        .e(EmptyModel::class.java, "p")
        .e(DefaultLevel::class.java, "h1")
        .e(SilverTier::class.java, "h2")
        .e(GoldTier::class.java, "h3")
        .e(HardLevel::class.java, "h4")
        .e(SectionNode::class.java, "details")
        .e(Passage::class.java, "hr")

    /**
     * Snake_case labels select the model2 courseware classes.
     */
    private val modelTypeFactory: j.a_2<Courseware> = j.a_2.d(Courseware::class.java, "type")
        .e(com.ll100.leaf.model2.Paper::class.java, "test_paper")
        .e(CoursewareContent::class.java, "listen_text")
        .e(com.ll100.leaf.model2.MediaBlock::class.java, "reference")
        .e(MediaItem::class.java, "repeat_text")
        .e(com.ll100.leaf.model2.SpeechText::class.java, "speech_text")

    /**
     * CamelCase labels select the other courseware hierarchy; both factories read "type" but never
     * clash, since each applies only to its own base class.
     */
    private val paperTypeFactory: j.a_2<Courseware2> = j.a_2.d(Courseware2::class.java, "type")
        .e(Paper::class.java, "TestPaper")
        .e(MediaCourseware::class.java, "ListenText")
        .e(MediaBlock::class.java, "Reference")
        .e(MediaBlockWithEvents::class.java, "RepeatText")
        .e(SpeechText::class.java, "SpeechText")

    fun <T> fromJson2(
        json: String,
        type: Type
    ): T {
        return getGson().fromJson(json, type)
    }

    /**
     * Builds a new Gson on every call, so every adapter and factory below is registered afresh
     * each time.
     */
    fun getGson(): Gson {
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

    fun <T> toJson2(obj: T): String {
        val json: String = getGson().toJson(obj)
        return json
    }

    fun <T> toJsonWithType(
        obj: T,
        type: Type
    ): String {
        val json: String = getGson().toJson(obj, type)
        return json
    }
}
