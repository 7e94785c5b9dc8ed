package midlet;

import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;

import org.junit.Test;

public class StartTest {
    @Test
    public void freshInstallOpensProfileSetup() throws Exception {
        Phone.start();
        Phone.waitFor(new Phone.Check() { public boolean ok() { return Phone.shown() instanceof ProfileForm; } });
        System.out.println("shown " + Phone.shown() + " screen " + Phone.screen());
    }
}
