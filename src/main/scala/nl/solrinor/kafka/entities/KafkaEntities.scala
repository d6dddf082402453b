/*
 * Case classes whose field names become the JSON keys of the consumers and topics responses, as
 * the tests' expected bodies show.
 */
package nl.solrinor.kafka.entities

import java.util.Properties

case class ConsumerDetails(consumerGroupId: String, topicName: String, partitionId: Int, offset: Long,
                           logEndOffset: Long, lag: Long, owner: String)

case class KafkaPartition(id: Int, replicas: List[Int], leader: Int, isr: List[Int])

case class KafkaTopic(isInternal: Boolean, partitions: List[KafkaPartition], config: Properties)
