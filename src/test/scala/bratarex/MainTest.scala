/*
 * Runs Main with Console output captured, then checks that each lattice's header and two sample
 * lines appear.
 */
package bratarex

import java.io.ByteArrayOutputStream
import org.junit.Assert._
import org.junit.Test

class MainTest {
  @Test def exampleRunsTheFourLattices(): Unit = {
    val out = new ByteArrayOutputStream
    Console.withOut(out)(Main.main(Array()))
    val printed = out.toString
    for (name <- List("ExampleLattice", "MyIOLattice", "SimpleSEIOLattice", "SimpleTPIOLattice"))
      assertTrue(name, printed.contains(name + "\n  top: "))
    // myIo[String] falls under myIo[Any] and is removed; diffUnknown keeps only a's flag, so no +?
    // follows.
    assertTrue(printed.contains("diff(@myIo[String] @input[String], @myIo[Any]+?) = @input[String]\n"))
    assertTrue(printed.contains("tree of top: runtimeSimpleTPInput.apply(List(List(\"Any\")))"))
  }
}
